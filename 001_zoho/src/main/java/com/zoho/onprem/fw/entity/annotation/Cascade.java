/*
 * Values listed in Join.cascades, which defaults to SELECT alone.
 */
package com.zoho.onprem.fw.entity.annotation;

public enum Cascade {
    SELECT, PERSIST, DELETE, ALL
}
