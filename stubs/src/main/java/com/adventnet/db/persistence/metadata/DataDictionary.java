// Stand-in for the outside persistence framework's DataDictionary: the tables of one
// data-dictionary file, as DataDictionaryParser reads them.
package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;

public class DataDictionary {

    private final List<TableDefinition> tableDefinitions;

    public DataDictionary(List<TableDefinition> tableDefinitions) {
        this.tableDefinitions = tableDefinitions;
    }

    public List<TableDefinition> getTableDefinitions() {
        return Collections.unmodifiableList(tableDefinitions);
    }
}
