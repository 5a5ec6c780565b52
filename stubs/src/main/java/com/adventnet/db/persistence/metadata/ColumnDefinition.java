// Stand-in for the outside persistence framework's ColumnDefinition: a column of the data
// dictionary. Data types: CHAR and SCHAR (text), INTEGER, BIGINT, BOOLEAN, TIMESTAMP and BLOB, and
// the user-defined ones the host adds.
package com.adventnet.db.persistence.metadata;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ColumnDefinition {

    private static final Set<String> DATA_TYPES = Set.of("CHAR", "SCHAR", "INTEGER", "BIGINT", "BOOLEAN", "TIMESTAMP", "BLOB");
    private static final Set<String> USER_DATA_TYPES = ConcurrentHashMap.newKeySet();

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private String defaultValue;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uniqueValueGeneration;
    private boolean key;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) throws MetaDataException {
        String type = dataType.trim().toUpperCase(Locale.ROOT);
        if (!DATA_TYPES.contains(type) && !USER_DATA_TYPES.contains(type)) {
            throw new MetaDataException("Unknown data-type " + dataType + " for " + tableName + "." + columnName);
        }
        this.dataType = type;
    }

    /** Makes the name of a user-defined data type (the host's registration) a valid data type. */
    public static void addUserDataType(String dataType) {
        USER_DATA_TYPES.add(dataType.trim().toUpperCase(Locale.ROOT));
    }

    /** -1 when no max-size is given. */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public AllowedValues getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(AllowedValues allowedValues) {
        this.allowedValues = allowedValues;
    }

    /** Non-null for a column whose value the database generates on insert. */
    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}
