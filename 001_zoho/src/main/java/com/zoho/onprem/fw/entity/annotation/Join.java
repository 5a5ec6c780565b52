/*
 * Runtime field annotation describing a relation: a required JoinType, the JoinTable entries,
 * cascades defaulting to SELECT, and nullable defaulting to false.
 */
package com.zoho.onprem.fw.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Join {
    @Nonnull JoinType joinType();
	@Nonnull JoinTable[] joinTables();
    @Nonnull Cascade[] cascades() default Cascade.SELECT;
    boolean nullable() default false;
}
