/*
 * Runtime field annotation that maps a field to a named column. skipIfNull defaults to true.
 */
package com.zoho.onprem.fw.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
    @Nonnull String name();

    boolean skipIfNull() default true;

    // Deprecated, but isIdField still treats true as marking an identifier field.
    @Deprecated boolean isIdentifier() default false;
}
