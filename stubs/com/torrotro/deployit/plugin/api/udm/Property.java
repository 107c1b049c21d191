/*
 * Stand-in for the platform's CI property annotation, which cannot be had.
 * asContainment on a collection holds the item's children; on a single item it points to the
 * parent that contains this one.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Property {

    String label() default "";

    String description() default "";

    String category() default "Common";

    String defaultValue() default "";

    boolean required() default true;

    boolean readonly() default false;

    boolean hidden() default false;

    boolean password() default false;

    boolean asContainment() default false;
}
