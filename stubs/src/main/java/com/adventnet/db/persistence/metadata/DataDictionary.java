// Stand-in for the outside persistence framework's DataDictionary: the tables of one
// data-dictionary file, as DataDictionaryParser reads them, and the initial rows of its tables.
package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataDictionary {

    private final List<TableDefinition> tableDefinitions;
    private final Map<String, List<Map<String, String>>> initialData;

    public DataDictionary(List<TableDefinition> tableDefinitions) {
        this(tableDefinitions, Map.of());
    }

    public DataDictionary(List<TableDefinition> tableDefinitions, Map<String, List<Map<String, String>>> initialData) {
        this.tableDefinitions = tableDefinitions;
        this.initialData = initialData;
    }

    /** The initial rows of a table (column name to value as written), in file order; empty when it has none. */
    public List<Map<String, String>> getInitialData(String tableName) {
        return initialData.getOrDefault(tableName, List.of());
    }

    public List<TableDefinition> getTableDefinitions() {
        return Collections.unmodifiableList(tableDefinitions);
    }

    /** The table of this dictionary of that name (case ignored), or null. */
    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition td : tableDefinitions) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td;
            }
        }
        return null;
    }
}
