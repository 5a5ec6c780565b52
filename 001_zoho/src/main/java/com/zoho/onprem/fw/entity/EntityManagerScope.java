/*
 * Static entry point that passes an entity class and an action taking an EntityManager to
 * ScopedEntityManagerInvoker, and propagates any exception thrown.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.functions.ThrowableConsumer;

import javax.annotation.Nonnull;

public interface EntityManagerScope {
    static <ID, E extends Entity<ID>> void with(@Nonnull Class<E> entityClass, @Nonnull ThrowableConsumer<EntityManager<ID, E>> action) throws Exception {
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, action);
    }
}
