/*
 * A single-method check that reports whether some configuration is valid.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ConfigValidator {

    /**
     * validate
     * @return boolean
     */
    boolean validate();
    
}
