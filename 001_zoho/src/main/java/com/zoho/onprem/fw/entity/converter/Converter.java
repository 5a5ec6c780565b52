/*
 * Converts an entity into a target; implementations must provide the transformer form, and the
 * other two forms delegate to it.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformContext;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.functions.ThrowableTriFunction;

import javax.annotation.Nonnull;

public interface Converter<T> {

    @Deprecated
    default void convert(@Nonnull Entity<?> entity, @Nonnull T target, @Nonnull ThrowableTriFunction<String, String, Object, Object> valueConverter) throws Exception {
        // Adapts the older tri-function to a value transformer by passing it the table name,
        // column name and column value, in that order.
        convert(
                entity,
                target,
                valueTransformContext -> valueConverter.apply(
                        valueTransformContext.getTableName(),
                        valueTransformContext.getColumnName(),
                        valueTransformContext.getColumnValue()
                )
        );
    }

    default void convert(@Nonnull Entity<?> entity, @Nonnull T target) throws Exception {
        // The transformer used here returns each column value unchanged.
        convert(entity, target, ValueTransformContext::getColumnValue);
    }

    void convert(@Nonnull Entity<?> entity, @Nonnull T target, @Nonnull ValueTransformer valueTransformer) throws Exception;
}
