/*
 * Cardinality of a relation, given by Join.joinType, which has no default.
 */
package com.zoho.onprem.fw.entity.annotation;

public enum JoinType {
    ONE_TO_ONE, MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
}
