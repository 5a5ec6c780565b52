package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.config.TransactionalExecutor;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Abstract base class for bulk operation options that provides common configuration parameters.
 * This class serves as the foundation for specific bulk operation option classes.
 */
@Getter
@SuperBuilder
abstract class AbstractBulkOptions {

    /** The number of entities to process in each batch. Default is 500. */
    @Builder.Default
    private final int batchSize = 500;

    /** Handler for processing errors that occur during bulk operations. Default is DEFAULT, which rethrows. */
    @Builder.Default
    private final ErrorHandler errorHandler = ErrorHandler.DEFAULT;

    /** Transactional executor for executing bulk operations. Default is the default instance. */
    @Builder.Default
    private final TransactionalExecutor executor = TransactionalExecutor.getDefaultInstance();

}
