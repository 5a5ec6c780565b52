package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A singleton converter that extends the DefaultSelectQueryConverter class.
 * It adds the columns to the select query while converting.
 */
class SelectQueryConverter extends DefaultSelectQueryConverter {
    /**
     * One shared instance serves every conversion. Duplicate tracking lives in the
     * QueryConversionState passed in, not in this object.
     */
    private static final SelectQueryConverter INSTANCE = new SelectQueryConverter();

    /**
     * Adds a select column to the select query. If the alias to column map does not already contain the column,
     * a new column is created and added to the select query.
     *
     * @param converterContext The context object that keeps track of the conversion state.
     * @param selectQuery The select query to which the column is to be added.
     * @param tableName The name of the table to which the column belongs.
     * @param columnName The name of the column to be added.
     */
    @Override
    protected void addSelectColumn(@Nonnull QueryConversionState converterContext, @Nonnull SelectQuery selectQuery, @Nonnull String tableName, @Nonnull String columnName) {
        // Retrieve the alias to column map from the context
        Map<String, Column> aliasToColumnMap = converterContext.getAliasToColumnMap();
        // The key joins table and column with a dot, for example "Emp" and "NAME" give "Emp.NAME".
        // A second request for the same pair in one conversion adds nothing to the query.
        String columnAlias = tableName + "." + columnName;

        // Check if the alias to column map does not already contain the column
        if (!aliasToColumnMap.containsKey(columnAlias)) {
            // Create a new column
            Column column = Column.getColumn(tableName, columnName);

            // Put the new column into the alias to column map
            aliasToColumnMap.put(columnAlias, column);

            // Add the new column to the select query
            selectQuery.addSelectColumn(column);
        }
    }

    // Private constructor to prevent instantiation
    private SelectQueryConverter() {
    }

    // Returns the single instance of the SelectQueryConverter class
    static SelectQueryConverter INSTANCE() {
        return INSTANCE;
    }
}
