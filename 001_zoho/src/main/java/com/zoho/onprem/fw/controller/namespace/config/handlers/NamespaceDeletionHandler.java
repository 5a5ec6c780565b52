/*
 * Callback contract with no arguments whose implementations may throw any exception.
 */
package com.zoho.onprem.fw.controller.namespace.config.handlers;

public interface NamespaceDeletionHandler {

    void afterDelete() throws Exception;

}
