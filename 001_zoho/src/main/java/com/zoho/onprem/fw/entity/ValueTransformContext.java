/*
 * Carries one column value together with its table, column, conversion strategy and a data type
 * category derived from the value's runtime class, for handing to a value transformer. The static
 * factory classifies the value and the private constructor only stores fields, so each instance's
 * type matches its value.
 */
package com.zoho.onprem.fw.entity;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public final class ValueTransformContext {

    /**
     * Several classes share a category: java.util.Date and java.sql.Date are both DATE, Clob
     * counts as STRING, Blob as BINARY, BigDecimal as DOUBLE and BigInteger as LONG; the values
     * themselves are not converted here.
     */
    private static final Map<Class<?>, DataType> TYPE_MAP = Map.ofEntries(
            Map.entry(String.class, DataType.STRING),
            Map.entry(Integer.class, DataType.INTEGER),
            Map.entry(Long.class, DataType.LONG),
            Map.entry(Float.class, DataType.FLOAT),
            Map.entry(Double.class, DataType.DOUBLE),
            Map.entry(Boolean.class, DataType.BOOLEAN),
            Map.entry(Date.class, DataType.DATE),
            Map.entry(java.sql.Date.class, DataType.DATE),
            Map.entry(Time.class, DataType.TIME),
            Map.entry(Timestamp.class, DataType.TIMESTAMP),
            Map.entry(byte[].class, DataType.BINARY),
            Map.entry(ByteArrayInputStream.class, DataType.BYTE_ARRAY_INPUT_STREAM),
            Map.entry(Blob.class, DataType.BINARY),
            Map.entry(Clob.class, DataType.STRING),
            Map.entry(BigDecimal.class, DataType.DOUBLE),
            Map.entry(BigInteger.class, DataType.LONG)
    );

    private final ConversionStrategy conversionStrategy;
    private final String tableName;
    private final String columnName;
    private final DataType dataType;
    private final Object columnValue;

    public static ValueTransformContext create(@Nonnull final ConversionStrategy conversionStrategy,
                                               @Nonnull final String tableName, @Nonnull final String columnName,
                                               final Object columnValue) {
        // Classification happens before construction, so an unsupported value fails here with
        // IllegalArgumentException and no instance is created.
        final DataType dataType = findDataType(columnValue);
        return new ValueTransformContext(conversionStrategy, tableName, columnName, dataType, columnValue);
    }

    public <T> T getColumnValue() {
        // Unchecked cast: the caller picks T, so a mismatch surfaces as a ClassCastException where
        // the result is assigned, not here.
        return (T) columnValue;
    }

    private static DataType findDataType(final Object columnValue) {
        // Checked first because the immutable map throws on a lookup with a null key.
        if (Objects.isNull(columnValue)) {
            return DataType.NULL;
        }
        // Exact runtime class lookup: a Timestamp gives TIMESTAMP, not DATE, and a subclass of a
        // listed concrete class misses here and, unless it implements Blob or Clob, ends in the
        // exception below.
        final var dataType = TYPE_MAP.get(columnValue.getClass());
        if (dataType != null) {
            return dataType;
        }
        // Interface keys (Blob, Clob) never equal the runtime class, so match them by instance
        for (final Map.Entry<Class<?>, DataType> entry : TYPE_MAP.entrySet()) {
            if (entry.getKey().isInterface() && entry.getKey().isInstance(columnValue)) {
                return entry.getValue();
            }
        }
        throw new IllegalArgumentException("Unsupported data type for column value: " + columnValue.getClass());
    }

    public ConversionStrategy getConversionStrategy() {
        return conversionStrategy;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    private ValueTransformContext(ConversionStrategy conversionStrategy,
                                  String tableName, String columnName, DataType dataType, Object columnValue) {
        this.conversionStrategy = conversionStrategy;
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.columnValue = columnValue;
    }

    public enum DataType {
        NULL,
        STRING,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        DATE,
        TIME,
        TIMESTAMP,
        BINARY,
        BYTE_ARRAY_INPUT_STREAM
    }
}
