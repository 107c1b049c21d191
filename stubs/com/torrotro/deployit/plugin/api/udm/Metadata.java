/*
 * Stand-in for the platform's CI type annotation, which cannot be had: the label and description of
 * a type, whether it is virtual (no instances) and the root that holds its instances.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Metadata {

    String label() default "";

    String description() default "";

    boolean virtual() default false;

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"),
        CONFIGURATION("Configuration"),
        NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
