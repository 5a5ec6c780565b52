// Stand-in for the outside persistence framework's DataTypeMetaInfo: what the framework asks a
// user-defined data type about its values (encryption, in-memory criteria matching, validation).
// Comparators are the QueryConstants codes.
package com.adventnet.db.persistence.metadata;

import com.adventnet.ds.query.Column;

public interface DataTypeMetaInfo {

    boolean isEncrypted();

    /** Whether a column value meets a criteria value, as the criteria is checked on rows in memory. */
    boolean matches(int comparator, Object columnValue, Object criteriaValue, boolean isCaseSensitive);

    boolean processInput();

    boolean isPartialIndexSupported();

    /** The max length the column gets for the one given in its definition. */
    int getMaxLength(int maxLength);

    /** Throws IllegalArgumentException for a criteria the type does not take. */
    void validateCriteriaInput(Column column, Object value, int comparator, boolean isCaseSensitive);

    /** Throws IllegalArgumentException for a value the column does not take. */
    void validate(Object value, ColumnDefinition column);

    /** Checks the value, then its length against size when size is positive. */
    default void validate(Object value, int size, int precision) {
        validate(value);
        if (size > 0 && String.valueOf(value).length() > size) {
            throw new IllegalArgumentException("Value longer than " + size);
        }
    }

    /** The type's own checks of a value; none by default. */
    default void validate(Object value) {
    }

    /** Checks each allowed value as a value of the type. */
    default void validateAllowedValues(AllowedValues allowedValues) {
        allowedValues.getValueList().forEach(this::validate);
    }

    /** Throws IllegalArgumentException for a value that is not one of the allowed values. */
    default void validateValueForAllowedValues(AllowedValues allowedValues, Object value) {
        if (allowedValues != null && value != null && !allowedValues.getValueList().contains(String.valueOf(value))) {
            throw new IllegalArgumentException("Value " + value + " is not one of " + allowedValues.getValueList());
        }
    }
}
