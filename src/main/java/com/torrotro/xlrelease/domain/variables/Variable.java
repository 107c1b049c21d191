package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.regex.Pattern;

/**
 * A variable of a release or template, or a global one, used as ${key} in texts; each kind of value
 * is a subtype with a "value" property.
 */
public abstract class Variable extends BaseConfigurationItem {

    public static final String GLOBAL_PREFIX = "global.";
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.\\-]+");

    @Property(required = false)
    private String key;

    @Property(required = false)
    private String label;

    @Property(required = false)
    private String description;

    @Property(required = false, defaultValue = "true")
    private boolean requiresValue = true;

    @Property(required = false, defaultValue = "true")
    private boolean showOnReleaseStart = true;

    @Property(required = false)
    private ValueProviderConfiguration valueProvider;

    public abstract Object getValue();

    public abstract void setUntypedValue(Object value);

    /** The value of this kind that stands for no value. */
    public abstract Object getEmptyValue();

    public boolean isValueEmpty() {
        Object value = getValue();
        return value == null || value.toString().isEmpty();
    }

    public boolean isPassword() {
        return false;
    }

    /** Fails unless the key is letters, digits, '.', '_' or '-'. */
    public void checkValidity() {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Variable key '" + key + "' may only hold letters, digits, '.', '_' and '-'");
        }
    }

    /** As checkValidity, and the key of a global variable starts with "global.". */
    public void checkGlobalVariableValidity() {
        checkValidity();
        if (!key.startsWith(GLOBAL_PREFIX)) {
            throw new IllegalArgumentException("The key of global variable '" + key + "' must start with '" + GLOBAL_PREFIX + "'");
        }
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean getRequiresValue() { return requiresValue; }
    public void setRequiresValue(boolean requiresValue) { this.requiresValue = requiresValue; }
    public boolean getShowOnReleaseStart() { return showOnReleaseStart; }
    public void setShowOnReleaseStart(boolean showOnReleaseStart) { this.showOnReleaseStart = showOnReleaseStart; }
    public ValueProviderConfiguration getValueProvider() { return valueProvider; }
    public void setValueProvider(ValueProviderConfiguration valueProvider) { this.valueProvider = valueProvider; }
}
