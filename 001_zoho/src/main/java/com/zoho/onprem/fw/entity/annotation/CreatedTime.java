/*
 * Runtime field marker with no attributes, detected by AnnotationUtils.isCreatedTime.
 */
package com.zoho.onprem.fw.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CreatedTime {
}
