/*
 * Describes one table reached by a Join and appears inside Join.joinTables. It gives the entity
 * class, the linking column pairs, an optional alias, and deleteRecursively, which defaults to
 * true.
 */
package com.zoho.onprem.fw.entity.annotation;

import com.zoho.onprem.fw.entity.Entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface JoinTable {
    @Nonnull JoinColumn[] joinColumns();
    @Nonnull String aliasName() default "";
    @Nonnull Class<? extends Entity<?>> entityClass();
    boolean deleteRecursively() default true;
}
