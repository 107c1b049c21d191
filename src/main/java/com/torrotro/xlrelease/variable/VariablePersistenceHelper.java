package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gives the variables of a release their ids before they are stored.
 */
public final class VariablePersistenceHelper {

    private static final String VALUE_PROVIDER = "valueProvider";

    private VariablePersistenceHelper() {
    }

    /** Adds to the release, with ids under it, a string variable for each ${key} of the item that the release has no variable for. */
    public static List<Variable> scanAndBuildNewVariables(Release release, ConfigurationItem item, CiIdService ciIdService) {
        Set<String> known = release.getVariablesByKeys().keySet();
        List<Variable> added = new ArrayList<>();
        for (String key : VariableHelper.collectVariableKeys(item)) {
            if (!known.contains(key)) {
                Variable variable = VariableHelper.newStringVariable(key);
                variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), release.getId()));
                release.addVariable(variable);
                added.add(variable);
            }
        }
        return added;
    }

    /** Gives each variable without an id under the parent a new one there, and its value provider an id under it. */
    public static void fixUpVariableIds(String parentId, List<Variable> variables, CiIdService ciIdService) {
        for (Variable variable : variables) {
            if (variable.getId() == null || !variable.getId().startsWith(parentId + "/")) {
                variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), parentId));
            }
            if (variable.getValueProvider() != null) {
                variable.getValueProvider().setId(variable.getId() + "/" + VALUE_PROVIDER);
            }
        }
    }
}
