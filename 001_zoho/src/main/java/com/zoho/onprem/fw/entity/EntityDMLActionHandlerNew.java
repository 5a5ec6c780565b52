/*
 * Supplies validation and error handling for the bulk save, update, upsert and delete flow. Save
 * and upsert validate the given entities directly. Update and delete receive only an ID-set
 * supplier, so validateEntities resolves the IDs and hands the validator a supplier that loads the
 * entities through getEntitiesByIds. A false validation result throws an
 * ENTITY_VALIDATION_IS_FAILED error; the post hooks and onSuccess do nothing, and onFail delegates
 * to the supplied exception handler.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.error.ExceptionHandler;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.UpsertEntry;
import com.zoho.onprem.fw.entity.validator.EntityValidator;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;

/**
 * Note: This class is not meant to be publicly exposed as it is used internally within Interface just
 * to maintain the hierarchy.
 */
@AllArgsConstructor
class EntityDMLActionHandlerNew<ID, E extends Entity<ID>> implements BulkSaveHandler<ID, E>, BulkUpdateHandler<ID>,
        BulkUpsertHandler<ID, E>, BulkDeleteHandler<ID> {

    private final Supplier<EntityValidator<ID, E>> entityValidatorSupplier;
    private final Supplier<ExceptionHandler> exceptionHandlerSupplier;
    /**
     * Loads entities for a set of IDs; called only when update or delete validation reads its
     * entity supplier.
     */
    private final Function<Set<ID>, List<E>> getEntitiesByIds;

    static <ID, E extends Entity<ID>> EntityDMLActionHandlerNew<ID, E> create(
            @Nonnull Supplier<EntityValidator<ID, E>> entityValidatorSupplier,
            @Nonnull Supplier<ExceptionHandler> exceptionHandlerSupplier,
            @Nonnull Function<Set<ID>, List<E>> getEntitiesByIds
    ) {
        return new EntityDMLActionHandlerNew<>(entityValidatorSupplier, exceptionHandlerSupplier, getEntitiesByIds);
    }

    @Override
    public void preSaveAll(@Nonnull Collection<E> entityList) throws Exception {
        // validation for entity add
        throwIfInvalid(() -> entityValidatorSupplier.get().validate(() -> entityList, DMLAction.CREATE));
    }

    /**
     * The post hooks receive lazy suppliers but never call them, so chaining this handler adds no
     * extra reads after the operation.
     */
    @Override
    public void postSaveAll(@Nonnull ThrowableSupplier<List<E>> entityListSupplier) throws Exception {
        //No Op
    }

    @Override
    public void preUpdateAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
        validateEntities(idSetSupplier, DMLAction.UPDATE);
    }

    @Override
    public void postUpdateAll() throws Exception {
        //No Op
    }

    @Override
    public void preUpsertAll(@Nonnull Collection<E> entityList) throws Exception {
        // validation for entity upsert
        throwIfInvalid(() -> entityValidatorSupplier.get().validate(() -> entityList, DMLAction.UPSERT));
    }

    @Override
    public void postUpsertAll(@Nonnull ThrowableSupplier<List<UpsertEntry<ID>>> upsertEntryListSupplier) throws Exception {
        //No Op
    }

    @Override
    public void preDeleteAll(@Nonnull ThrowableSupplier<Set<ID>> idSetSupplier) throws Exception {
        validateEntities(idSetSupplier, DMLAction.DELETE);
    }

    /**
     * The ID set is fetched once when the predicate runs, before the validator is called, while
     * the entity lookup waits until the validator reads its supplier. For example, with IDs {1,
     * 2}, getEntitiesByIds receives that same set each time, and more than once if the validator
     * reads the supplier twice.
     */
    private void validateEntities(ThrowableSupplier<Set<ID>> idSetSupplier, DMLAction dmlAction) throws Exception {
        throwIfInvalid(() -> {
            final Set<ID> idSet = CodeBlockExecutor.getWithUncheckedException(idSetSupplier);
            return entityValidatorSupplier.get().validate(() -> getEntitiesByIds.apply(idSet), dmlAction);
        });
    }

    @Override
    public void postDeleteAll() throws Exception {
        //No Op
    }

    @Override
    public void onSuccess() {
        //No Op
    }

    @Override
    public void onFail(@Nonnull Exception throwable) throws Exception {
        // Any exception the supplied handler throws propagates out of onFail to the caller.
        exceptionHandlerSupplier.get().handleError(throwable);
    }

    private void throwIfInvalid(ThrowableSupplier<Boolean> predicate) throws Exception {
        if (!predicate.get()) {
            throw EntityErrorCodes.ENTITY_VALIDATION_IS_FAILED.getError("Entity validation is failed.");
        }
    }
}
