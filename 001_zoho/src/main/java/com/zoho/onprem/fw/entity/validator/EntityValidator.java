/*
 * Single-method contract deciding whether entities, supplied lazily, are valid for a given DML
 * action.
 */
package com.zoho.onprem.fw.entity.validator;

import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.entity.Entity;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface EntityValidator<ID, E extends Entity<ID>> {

  boolean validate(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier, @Nonnull final DMLAction action) throws Exception;
}
