// Stand-in for the outside persistence framework's DTSQLGenerator: the SQL of a user-defined data
// type for one database (its column type, literals, wrappers around its columns and values).
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;

public interface DTSQLGenerator {

    /** The SQL that reads the column: columnSQL as written, or wrapped in a decryption. */
    String getDTSpecificDecryptionString(Column column, String columnSQL);

    /** The SQL that writes a value to the column: valueSQL as written, or wrapped in an encryption. */
    String getDTSpecificEncryptionString(Column column, String valueSQL);

    /** The default value as an SQL literal. */
    String getDefaultValue(Object defaultValue);

    /** A criteria value as SQL for the comparator. */
    String getValue(Object value, int comparator, boolean isCaseSensitive);

    /** The database's column type for the column. */
    String getDBDataType(ColumnDefinition column);

    /** A column or value as compared with or without case, in the clause given. */
    String handleCaseSensitive(String sql, boolean isCaseSensitive, boolean isColumn, Ansi92SQLGenerator.Clause clause);

    /** The column in an index: its quoted name (the PostgreSQL stand-in indexes whole columns). */
    default String getSQLForIndexColumn(IndexColumnDefinition indexColumn) {
        return MetaDataUtil.ident(indexColumn.getColumnName());
    }
}
