/*
 * Used as an element of JoinTable.joinColumns. It pairs a required local column name with the
 * column name it refers to.
 */
package com.zoho.onprem.fw.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface JoinColumn {
    @Nonnull String localColumn();
    @Nonnull String refColumn();
}
