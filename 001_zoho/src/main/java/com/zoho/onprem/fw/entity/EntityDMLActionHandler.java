/*
 * Supplies validation and error handling for the deprecated single-step add, update and delete
 * flow. Each before hook gets the current validator from its supplier and validates the entities
 * for the matching DMLAction. If the validator returns false, the hook throws an
 * ENTITY_VALIDATION_IS_FAILED error. The after hooks and onSuccess do nothing, and onFail passes
 * the exception to the supplied exception handler.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.error.ExceptionHandler;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.entity.validator.EntityValidator;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Note: This class is not meant to be publicly exposed as it is used internally within Interface.
 */
@Deprecated
class EntityDMLActionHandler<ID, E extends Entity<ID>> implements EntityAdditionHandler<ID, E>,
        EntityUpdateHandler<ID, E>, EntityDeletionHandler<ID, E> {

    /**
     * Read through get on each hook call rather than once at construction.
     */
    private final Supplier<EntityValidator<ID, E>> entityValidatorSupplier;
    private final Supplier<ExceptionHandler> exceptionHandlerSupplier;

    private EntityDMLActionHandler(
            Supplier<EntityValidator<ID, E>> entityValidatorSupplier,
            Supplier<ExceptionHandler> exceptionHandlerSupplier
    ) {
        this.entityValidatorSupplier = entityValidatorSupplier;
        this.exceptionHandlerSupplier = exceptionHandlerSupplier;
    }

    static <ID, E extends Entity<ID>> EntityDMLActionHandler<ID, E> create(
            @Nonnull Supplier<EntityValidator<ID, E>> entityValidatorSupplier,
            @Nonnull Supplier<ExceptionHandler> exceptionHandlerSupplier
    ) {
        return new EntityDMLActionHandler<>(entityValidatorSupplier, exceptionHandlerSupplier);
    }

    /*
       Entity add action
     */

    @Override
    public void beforeAdd(Collection<E> entities) throws Exception {
        // validation for entity add
        throwIfInvalid(() -> entityValidatorSupplier.get().validate(() -> entities, DMLAction.CREATE));
    }

    /**
     * Validation already happened in the before hooks, so the after hooks and onSuccess have
     * nothing to do here.
     */
    @Override
    public void afterAdd(Set<ID> addedEntityIds) {
        //No Op
    }

    /*
       Entity delete action
     */

    @Override
    public void beforeDelete(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
        // validation for entity delete
        throwIfInvalid(() -> entityValidatorSupplier.get().validate(() -> CodeBlockExecutor.getWithUncheckedException(entitiesSupplier), DMLAction.DELETE));
    }

    @Override
    public void afterDelete(Set<ID> deletedEntityIds) {
        //No Op
    }

    /*
       Entity update action
     */

    @Override
    public void beforeUpdate(ThrowableSupplier<Collection<E>> entitiesSupplier) throws Exception {
        // validation for entity update
        throwIfInvalid(() -> entityValidatorSupplier.get().validate(() -> CodeBlockExecutor.getWithUncheckedException(entitiesSupplier), DMLAction.UPDATE));
    }

    @Override
    public void afterUpdate(Set<ID> updatedEntityIds) {
        //No Op
    }

    @Override
    public void onSuccess(Set<ID> updatedEntityIds) {
        //No Op
    }

    /**
     * Any exception thrown by the supplied handler's handleError propagates out of onFail.
     */
    @Override
    public void onFail(Exception e) throws Exception {
        exceptionHandlerSupplier.get().handleError(e);
    }

    /**
     * The predicate wraps the validator call. For update and delete, the entity supplier is
     * adapted to a plain Supplier through CodeBlockExecutor.getWithUncheckedException, so those
     * entities are fetched only if the validator reads them.
     */
    private void throwIfInvalid(ThrowableSupplier<Boolean> predicate) throws Exception {
        if (!predicate.get()) {
            // A false result becomes an error from EntityErrorCodes; exceptions thrown by the
            // predicate itself pass through untouched.
            throw EntityErrorCodes.ENTITY_VALIDATION_IS_FAILED.getError("Entity validation is failed.");
        }
    }
}
