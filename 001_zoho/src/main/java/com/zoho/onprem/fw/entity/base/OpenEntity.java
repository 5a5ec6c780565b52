/*
 * Concrete binding for entities with public operations. It supplies withEntityManager by opening
 * an EntityManagerScope keyed on the entity's runtime class.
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
public abstract class OpenEntity<ID> extends OpenBaseEntity<ID> {
    @Override
    protected void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, ? extends Entity<ID>>> action) throws Exception {
        withTypedEntityManager(action);
    }

    /**
     * getClass is cast unchecked to Class<E>. The null check on action runs before any scope is
     * entered. The wrapper lambda adapts the wildcard-typed action to an EntityManager<ID, E>
     * consumer for EntityManagerScope.with.
     */
    private <E extends Entity<ID>> void withTypedEntityManager(ThrowableConsumer<EntityManager<ID, ? extends Entity<ID>>> action) throws Exception {
        @SuppressWarnings("unchecked") final Class<E> entityClass = (Class<E>) this.getClass();
        Objects.requireNonNull(action);
        final ThrowableConsumer<EntityManager<ID, E>> entityManagerConsumer = entityManager -> action.accept(entityManager);
        EntityManagerScope.with(entityClass, entityManagerConsumer);
    }
}
