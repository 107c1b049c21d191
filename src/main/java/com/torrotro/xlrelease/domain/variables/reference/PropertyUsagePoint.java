/*
 * Replaces the use of one variable inside a single property of a single item, with either another
 * variable or a literal value. It runs the text replacement helper over the property's current
 * value and writes the result back only when it differs. The changed item is returned so that the
 * caller knows what to store.
 */
package com.torrotro.xlrelease.domain.variables.reference;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * A text property of an item that holds ${key}.
 */
public class PropertyUsagePoint implements UsagePoint {

    private final ConfigurationItem item;
    private final PropertyDescriptor property;

    public PropertyUsagePoint(ConfigurationItem item, PropertyDescriptor property) {
        this.item = item;
        this.property = property;
    }

    @Override
    public Collection<ConfigurationItem> replaceVariable(Variable variable, VariableOrValue replacement) {
        // A replacement variable wins over a value; a null value maps the key to the empty string.
        String text = replacement.getVariable() != null ? replacement.getVariable() : Objects.toString(replacement.getValue(), "");
        Map<String, String> replacements = new HashMap<>();
        replacements.put(variable.getKey(), text);
        Object before = property.get(item);
        Object after = VariableHelper.replaceAll(before, replacements, new HashSet<>(), false);
        // When nothing changed, for example because the property never held this key, nothing is
        // written and the empty list tells the caller there is no item to save.
        if (Objects.equals(before, after)) {
            return Collections.emptyList();
        }
        property.set(item, after);
        return Collections.singletonList(item);
    }
}
