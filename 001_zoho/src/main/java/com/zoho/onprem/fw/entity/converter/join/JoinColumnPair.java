package com.zoho.onprem.fw.entity.converter.join;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Represents a pair of columns used for joining two tables.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class JoinColumnPair {

    // The column from the local table
    private final String localColumn;

    // The corresponding column from the referenced table
    private final String refColumn;

    /**
     * Creates a new JoinColumnPair instance with the specified local and referenced columns.
     *
     * @param localColumn the column from the local table
     * @param refColumn the corresponding column from the referenced table
     * @return a new JoinColumnPair instance
     */
    public static JoinColumnPair create(String localColumn, String refColumn) {
        // Both names are stored as given, with no null or blank check.
        return new JoinColumnPair(localColumn, refColumn);
    }
}
