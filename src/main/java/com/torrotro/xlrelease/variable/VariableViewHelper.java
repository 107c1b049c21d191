package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import scala.Tuple2;

/**
 * The values of task properties as the client sees them: a property bound to a variable shows the
 * variable ("${key}"), a configuration its view id.
 */
public final class VariableViewHelper {

    private VariableViewHelper() {
    }

    /**
     * The variable that the view value binds the property to ("" for none) and the value to set: a
     * string that is one variable binds to it (a string property keeps it as its value too).
     */
    public static Tuple2<String, Object> fromView(PropertyDescriptor pd, Object viewValue, ConfigurationRepository configurationRepository) {
        if (viewValue instanceof String text && text.equals(VariableHelper.formatVariableIfNeeded(VariableHelper.withoutVariableSyntax(text)))) {
            return new Tuple2<>(text, pd.getKind() == PropertyKind.STRING ? text : null);
        }
        if (pd.getKind() == PropertyKind.CI) {
            return new Tuple2<>("", configurationRepository.findById(IdType.CONFIGURATION.convertToJcrId((String) viewValue)));
        }
        return new Tuple2<>("", viewValue);
    }

    /** The variable that the property is bound to (a string property's only when asked), else its value. */
    public static Object toView(PropertyDescriptor pd, String variableName, Object value, boolean useViewForStrings) {
        if (variableName != null && !variableName.isEmpty() && (useViewForStrings || pd.getKind() != PropertyKind.STRING)) {
            return variableName;
        }
        return value instanceof ConfigurationItem ci ? IdType.CONFIGURATION.convertToViewId(ci.getId()) : value;
    }
}
