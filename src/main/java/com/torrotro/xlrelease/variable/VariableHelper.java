package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.domain.variables.reference.PropertyUsagePoint;
import com.torrotro.xlrelease.domain.variables.reference.VariableReference;
import com.torrotro.xlrelease.repository.CiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ${key} syntax of variables in texts: finding, formatting and replacing them.
 */
public final class VariableHelper {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^{}]+)}");
    private static final Set<PropertyKind> TEXT_KINDS = Set.of(PropertyKind.STRING, PropertyKind.LIST_OF_STRING, PropertyKind.SET_OF_STRING, PropertyKind.MAP_STRING_STRING);

    private VariableHelper() {
    }

    public static boolean containsVariables(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /** The keys of the ${key} in the text, in order of appearance. */
    public static Set<String> collectVariables(String text) {
        Set<String> keys = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }

    public static String withoutVariableSyntax(String key) {
        Matcher matcher = VARIABLE.matcher(key);
        return matcher.matches() ? matcher.group(1) : key;
    }

    public static String formatVariableIfNeeded(String key) {
        return VARIABLE.matcher(key).matches() ? key : "${" + key + "}";
    }

    public static boolean isGlobalVariableId(String id) {
        return id != null && id.startsWith(GlobalVariables.GLOBAL_VARIABLES_ID + "/");
    }

    /** The text with each ${key} of the map replaced by its value; keys may be given with or without ${}. */
    public static String replaceAll(String text, Map<String, String> values) {
        return (String) replaceAll(text, values, new LinkedHashSet<>(), false);
    }

    /**
     * Replaces the ${key} of the map in a text, or in each text of a list, set or map of texts; any
     * other value is returned as it is. The keys found without a value are added to unresolvedKeys,
     * and make this fail when failOnUnresolved is set.
     */
    public static Object replaceAll(Object value, Map<String, String> values, Set<String> unresolvedKeys, boolean failOnUnresolved) {
        if (value instanceof String text) {
            Map<String, String> byKey = new LinkedHashMap<>();
            values.forEach((key, replacement) -> byKey.put(withoutVariableSyntax(key), replacement));
            Matcher matcher = VARIABLE.matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                String key = matcher.group(1);
                if (byKey.containsKey(key) && byKey.get(key) != null) {
                    matcher.appendReplacement(result, Matcher.quoteReplacement(byKey.get(key)));
                } else {
                    unresolvedKeys.add(key);
                    matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
                }
            }
            matcher.appendTail(result);
            if (failOnUnresolved && !unresolvedKeys.isEmpty()) {
                throw new IllegalArgumentException("No value for the variables " + unresolvedKeys);
            }
            return result.toString();
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(item -> result.add(replaceAll(item, values, unresolvedKeys, failOnUnresolved)));
            return result;
        }
        if (value instanceof Set<?> set) {
            Set<Object> result = new LinkedHashSet<>();
            set.forEach(item -> result.add(replaceAll(item, values, unresolvedKeys, failOnUnresolved)));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(k, replaceAll(v, values, unresolvedKeys, failOnUnresolved)));
            return result;
        }
        return value;
    }

    public static Variable newStringVariable(String key) {
        StringVariable variable = new StringVariable();
        variable.setKey(key);
        return variable;
    }

    /**
     * The keys of the ${key} in the texts of the item and of the items it contains, variables and
     * triggers (whose texts use the trigger's own variables) left out.
     */
    public static Set<String> collectVariableKeys(ConfigurationItem item) {
        Set<String> keys = new LinkedHashSet<>();
        collectVariableReferences(item).forEach(reference -> keys.add(reference.getKey()));
        return keys;
    }

    /** Where each ${key} is used in the texts of the item and of the items it contains, variables and triggers left out. */
    public static Collection<VariableReference> collectVariableReferences(ConfigurationItem item) {
        Map<String, VariableReference> references = new LinkedHashMap<>();
        collect(item, references, Collections.newSetFromMap(new IdentityHashMap<>()));
        return references.values();
    }

    private static void collect(ConfigurationItem item, Map<String, VariableReference> references, Set<ConfigurationItem> seen) {
        if (item instanceof Variable || item instanceof ReleaseTrigger || !seen.add(item)) {
            return;
        }
        for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (!TEXT_KINDS.contains(pd.getKind()) || pd.isPassword()) {
                continue;
            }
            Object value = pd.get(item);
            Collection<?> texts = value instanceof Map<?, ?> map ? map.values() : value instanceof Collection<?> c ? c : Collections.singleton(value);
            Set<String> keys = new LinkedHashSet<>();
            texts.forEach(text -> keys.addAll(collectVariables(text instanceof String s ? s : null)));
            keys.forEach(key -> references.computeIfAbsent(key, VariableReference::new).getUsagePoints().add(new PropertyUsagePoint(item, pd)));
        }
        CiHelper.containedItems(item).forEach(child -> collect(child, references, seen));
    }
}
