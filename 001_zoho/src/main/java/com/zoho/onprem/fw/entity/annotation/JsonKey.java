/*
 * Runtime field annotation carrying a required key string, read through AnnotationUtils.jsonKey
 * and isJsonKey.
 */
package com.zoho.onprem.fw.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonKey {
    @Nonnull String key();
}
