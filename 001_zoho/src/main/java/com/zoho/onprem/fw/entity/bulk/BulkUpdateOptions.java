package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Options class for configuring bulk update operations in the entity framework.
 * This class extends {@link AbstractBulkOptions} and adds a field for the update handler.
 * It uses the builder pattern for construction.
 *
 * @param <ID> the type of the entity identifier
 */
@Getter
@SuperBuilder
public final class BulkUpdateOptions<ID > extends AbstractBulkOptions {

    /** The handler for update operations. Default is a dummy handler. */
    @Builder.Default
    private final BulkUpdateHandler<ID> handler = BulkUpdateHandler.getDummyHandler();

}
