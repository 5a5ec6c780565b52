package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.EntityQueryOptions;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Options class for configuring bulk read operations in the entity framework.
 *
 * <p>This class extends {@link AbstractBulkOptions} and adds specific configuration
 * for bulk read operations, particularly regarding query parameters through
 * {@link EntityQueryOptions}.</p>
 *
 * <p>It uses the builder pattern for construction to provide a fluent API for
 * configuring different aspects of bulk read operations.</p>
 */
@Getter
@SuperBuilder
public class BulkReadOptions extends AbstractBulkOptions {

    /** The options used for querying entities. Default is empty entity query options. */
    @Builder.Default
    private final EntityQueryOptions entityQueryOptions = EntityQueryOptions.builder().build();

}
