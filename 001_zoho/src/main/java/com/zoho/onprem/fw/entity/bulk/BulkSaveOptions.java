package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Options class for configuring bulk save operations in the entity framework.
 * This class extends {@link AbstractBulkOptions} and adds a field for the save handler.
 * It uses the builder pattern for construction.
 *
 * @param <ID> the type of the entity identifier
 * @param <E> the type of the entity
 */
@Getter
@SuperBuilder
public final class BulkSaveOptions<ID, E extends Entity<ID>> extends AbstractBulkOptions {

    /** The handler for save operations. Default is a dummy handler. */
    @Builder.Default
    private final BulkSaveHandler<ID, E> handler = (BulkSaveHandler<ID, E>) BulkSaveHandler.getDummyHandler();

}
