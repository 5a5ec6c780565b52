/*
 * Generic callback contract that receives one entity of type T and may throw any exception.
 */
package com.zoho.onprem.fw.controller.namespace.config.handlers;

public interface NamespaceUpdateHandler<T> {

    void afterUpdate(T entity) throws Exception;

}
