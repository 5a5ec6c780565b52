/*
 * Implements the entity's persistence operations as protected methods, each of which hands its
 * work to an EntityManager. Every operation goes through executeWithTypedManager, which calls the
 * subclass's withEntityManager. It then casts the wildcard manager it receives to
 * EntityManager<ID, E>, so the entity and its handlers can be passed with matching types.
 * Subclasses decide which manager is used, and this class decides what is called on it.
 */
package com.zoho.onprem.fw.entity.base;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.handler.DeleteHandler;
import com.zoho.onprem.fw.entity.handler.SaveHandler;
import com.zoho.onprem.fw.entity.handler.UpdateHandler;
import com.zoho.onprem.fw.entity.handler.UpsertHandler;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class SecuredBaseEntity<ID> extends EntityQuerySpec<ID> {
    protected void save() throws Exception {
        executeWithTypedManager(entityManager -> entityManager.save(this));
    }

    protected <E extends Entity<ID>> void save(@Nonnull SaveHandler<ID, E> saveHandler) throws Exception {
        this.<E>executeWithTypedManager(entityManager -> entityManager.save(castAndGet(), saveHandler));
    }

    protected void update() throws Exception {
        executeWithTypedManager(entityManager -> entityManager.update(this));
    }

    protected void update(@Nonnull UpdateHandler<ID> updateHandler) throws Exception {
        executeWithTypedManager(entityManager -> entityManager.update(this, updateHandler));
    }

    /**
     * The id is read from this entity before withEntityManager runs, so a failure to extract it
     * throws before any manager is obtained. Only the id, not the entity, is passed to delete.
     */
    protected void delete() throws Exception {
        final ID id = ConverterUtils.getIdValue(this);
        executeWithTypedManager(entityManager -> entityManager.delete(id));
    }

    protected void delete(@Nonnull DeleteHandler<ID> deleteHandler) throws Exception {
        final ID id = ConverterUtils.getIdValue(this);
        executeWithTypedManager(entityManager -> entityManager.delete(id, deleteHandler));
    }

    protected void upsert() throws Exception {
        executeWithTypedManager(entityManager -> entityManager.upsert(this));
    }

    protected <E extends Entity<ID>> void upsert(@Nonnull UpsertHandler<ID, E> upsertHandler) throws Exception {
        this.<E>executeWithTypedManager(entityManager -> entityManager.upsert(castAndGet(), upsertHandler));
    }

    /**
     * Unchecked cast of this to the caller's E. It lets the entity's type match the handler's E in
     * the save and upsert overloads.
     */
    @SuppressWarnings("unchecked")
    private <E extends Entity<ID>> E castAndGet() {
        return (E) this;
    }

    private <E extends Entity<ID>> void executeWithTypedManager(@Nonnull ThrowableConsumer<EntityManager<ID, E>> action) throws Exception {
        withEntityManager(entityManager -> {
            @SuppressWarnings("unchecked") final EntityManager<ID, E> castedManager = (EntityManager<ID, E>) entityManager;
            action.accept(castedManager);
        });
    }

    protected abstract void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, ? extends Entity<ID>>> action) throws Exception;
}
