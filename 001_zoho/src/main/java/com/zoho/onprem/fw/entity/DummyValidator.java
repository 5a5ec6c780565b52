/*
 * Validator that approves every add, update, upsert and delete without reading the supplied
 * entities, exposed as one shared instance.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.validator.DefaultEntityValidator;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

final class DummyValidator<ID, E extends Entity<ID>> extends DefaultEntityValidator<ID, E> {

    private static final DummyValidator<?, ?> INSTANCE = new DummyValidator<>();

    private DummyValidator() {
    }

    /**
     * The stored instance has no fields, so the raw cast lets the same object serve any ID and
     * entity type pair instead of creating a new one per call.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <ID, E extends Entity<ID>> DummyValidator<ID, E> getInstance() {
        return (DummyValidator) INSTANCE;
    }

    @Override
    protected boolean validateForAdd(@Nonnull Supplier<Collection<E>> entitiesSupplier) {
        // Dummy validator always validate 'true'
        return true;
    }

    @Override
    protected boolean validateForUpdate(@Nonnull Supplier<Collection<E>> entitiesSupplier) {
        // Dummy validator always validate 'true'
        return true;
    }

    @Override
    protected boolean validateForUpsert(@Nonnull Supplier<Collection<E>> entitiesSupplier) {
        // Dummy validator always validate 'true'
        return true;
    }

    @Override
    protected boolean validateForDelete(@Nonnull Supplier<Collection<E>> entitiesSupplier) {
        // Dummy validator always validate 'true'
        return true;
    }
}
