package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.SelectQuery;

import javax.annotation.Nonnull;

/**
 * Converter class for SelectQuery that extends the base class {@link DefaultSelectQueryConverter}.
 * This class provides functionality to handle queries with joins to determine the correct alias table name
 * without adding any select columns.
 */
class JoinOnlySelectQueryConverter extends DefaultSelectQueryConverter {
    /**
     * One shared instance serves every conversion. The class has no fields, and with
     * addSelectColumn left empty the base conversion still resolves tables and aliases but never
     * changes the query's column list.
     */
    private static final JoinOnlySelectQueryConverter INSTANCE = new JoinOnlySelectQueryConverter();

     // Overrides the method to add a select column and set it to a no-op.
     // Implements no-op as we only need to determine the table name to use
     // @param converterContext the context containing state during conversion
     // @param selectQuery the select query to which a column might be added
     // @param tableName the name of the table
     // @param columnName the name of the column
    @Override
    protected void addSelectColumn(@Nonnull QueryConversionState converterContext, @Nonnull SelectQuery selectQuery, @Nonnull String tableName, @Nonnull String columnName) {
        // No operation is needed here
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private JoinOnlySelectQueryConverter() {

    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return the singleton instance of {@code JoinOnlySelectQueryConverter}
     */
    static JoinOnlySelectQueryConverter INSTANCE() {
        return INSTANCE;
    }
}
