/*
 * Concrete counterpart of OpenEntity that extends SecuredBaseEntity directly, so save, update,
 * delete and upsert stay protected. It binds the manager the same way, through an
 * EntityManagerScope keyed on the runtime class.
 */
package com.zoho.onprem.fw.entity.base;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerScope;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class SecuredEntity<ID> extends SecuredBaseEntity<ID> {
    @Override
    protected void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, ? extends Entity<ID>>> action) throws Exception {
        withTypedEntityManager(action);
    }

    /**
     * getClass is cast unchecked to Class<E>, and action is null-checked before any scope opens.
     */
    private <E extends Entity<ID>> void withTypedEntityManager(ThrowableConsumer<EntityManager<ID, ? extends Entity<ID>>> action) throws Exception {
        @SuppressWarnings("unchecked") final Class<E> entityClass = (Class<E>) this.getClass();
        Objects.requireNonNull(action);
        final ThrowableConsumer<EntityManager<ID, E>> entityManagerConsumer = entityManager -> action.accept(entityManager);
        EntityManagerScope.with(entityClass, entityManagerConsumer);
    }
}
