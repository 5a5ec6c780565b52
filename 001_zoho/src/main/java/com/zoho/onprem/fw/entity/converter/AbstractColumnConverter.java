/*
 * Routes id, embedded-id and regular column handling into one abstract per-field hook. That hook
 * receives the column kind, the object that owns the field and the column name, so subclasses
 * implement a single method. An embedded id is expanded into its inner id fields, and each is
 * handed to the hook with the embedded id object as owner. Column values go through the configured
 * value transformer only for regular columns.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;

import java.lang.reflect.Field;
import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class AbstractColumnConverter<S extends ConversionState, T> extends DefaultConverter<S, T> {

    protected Object transformValue(@Nonnull ColumnType columnType,
                                    @Nonnull ValueTransformer valueTransformer,
                                    @Nonnull String tableName,
                                    @Nonnull String columnName,
                                    Object columnValue) throws Exception {
        // Id and embedded-id values are returned unchanged; only regular column values are passed
        // to the transformer, together with the subclass's conversion strategy.
        if (columnType == ColumnType.REGULAR) {
            return ConverterUtils.transformValue(valueTransformer, getConversionStrategy(), tableName, columnName, columnValue);
        }
        return columnValue;
    }

    @Override
    protected final void handleIdColumn(@Nonnull String columnName,
                                        @Nonnull ConverterParams<S, T> converterParams) throws Exception {
        // Id columns are always handled with skipIfNull set to true.
        handleColumn(ColumnType.ID, columnName, converterParams, true);
    }

    @Override
    protected final void handleEmbeddedIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception {
        final Field embeddedIdField = converterParams.getField();
        final Class<?> embeddedIdClass = embeddedIdField.getType();
        Object embeddedIdValue = createOrGetEmbeddedIdValue(converterParams, embeddedIdField);
        // Each id field of the embedded class is handled against the embedded id object rather
        // than the entity, again with skipIfNull true.
        ConverterUtils.visitIdFields(
                embeddedIdClass,
                (columnName, idField) -> handleColumnField(ColumnType.EMBEDDED_ID, embeddedIdValue, (Field) idField, (String) columnName, converterParams, true)
        );
    }

    private Object createOrGetEmbeddedIdValue(ConverterParams<S, T> converterParams, Field embeddedIdField) throws Exception {
        // When the entity's embedded id field is null, a new instance of the field's type is
        // created and stored on the entity first. This gives the inner id fields an object to read
        // from or write into.
        Object embeddedIdValue = ConverterUtils.getValue(embeddedIdField, converterParams.getEntity());
        if (Objects.isNull(embeddedIdValue)) {
            embeddedIdValue = ConverterUtils.newInstance(embeddedIdField.getType());
            ConverterUtils.setValue(embeddedIdField, converterParams.getEntity(), embeddedIdValue);
        }
        return embeddedIdValue;
    }

    @Override
    protected final void handleRegularColumn(@Nonnull String columnName,
                                             @Nonnull ConverterParams<S, T> converterParams,
                                             boolean skipIfNull) throws Exception {
        handleColumn(ColumnType.REGULAR, columnName, converterParams, skipIfNull);
    }

    private void handleColumn(ColumnType columnType,
                              String columnName,
                              ConverterParams<S, T> converterParams,
                              boolean skipIfNull) throws Exception {
        final Entity<?> entity = converterParams.getEntity();
        final Field colField = converterParams.getField();
        handleColumnField(columnType, entity, colField, columnName, converterParams, skipIfNull);
    }

    /**
     * The owner object is the entity for id and regular columns, and the embedded id object for
     * embedded-id columns.
     */
    protected abstract void handleColumnField(@Nonnull ColumnType columnType,
                                              @Nonnull Object entity,
                                              @Nonnull Field field,
                                              @Nonnull String columnName,
                                              @Nonnull ConverterParams<S, T> converterParams,
                                              boolean skipIfNull) throws Exception;

    @Nonnull
    protected abstract ConversionStrategy getConversionStrategy();

    public enum ColumnType {
        ID, EMBEDDED_ID, REGULAR
    }
}
