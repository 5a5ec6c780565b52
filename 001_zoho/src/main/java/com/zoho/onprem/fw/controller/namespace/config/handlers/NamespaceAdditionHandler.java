/*
 * Generic callback contract that receives one entity of type T and may throw any exception.
 */
package com.zoho.onprem.fw.controller.namespace.config.handlers;

public interface NamespaceAdditionHandler<T> {

    void afterAdd(T entity) throws Exception;

}
