/*
 * Sends one validation call to one of four per-action hooks, chosen by the DMLAction. validate is
 * final, so subclasses supply only the four hooks and cannot change the routing. The supplier is
 * passed on unevaluated, so each hook decides whether and when to get the entity collection.
 */
package com.zoho.onprem.fw.entity.validator;

import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.entity.Entity;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public abstract class DefaultEntityValidator<ID, E extends Entity<ID>> implements EntityValidator<ID, E> {

  @Override
  public final boolean validate(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier, @Nonnull final DMLAction action) throws Exception {
    boolean result;
    switch (action) {
      case CREATE:
        result = validateForAdd(entityCollectionSupplier);
        break;
      case UPDATE:
        result = validateForUpdate(entityCollectionSupplier);
        break;
      case UPSERT:
        result = validateForUpsert(entityCollectionSupplier);
        break;
      case DELETE:
        result = validateForDelete(entityCollectionSupplier);
        break;
      // Any action other than CREATE, UPDATE, UPSERT or DELETE passes validation without running a
      // hook.
      default:
        result = true;
    }
    return result;
  }

  protected abstract boolean validateForAdd(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier) throws Exception;

  protected abstract boolean validateForUpdate(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier) throws Exception;

  protected abstract boolean validateForUpsert(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier) throws Exception;

  protected abstract boolean validateForDelete(@Nonnull final Supplier<Collection<E>> entityCollectionSupplier) throws Exception;
}
