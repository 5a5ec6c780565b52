// Stand-in for the outside persistence framework's static data access (com.adventnet.persistence.DataAccess): reads
// through the Persistence bean; a "personality" is a table's rows with the rows of the tables that refer to them by a
// foreign key, recursively.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataAccess {

    private DataAccess() {
    }

    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return persistence().get(query);
    }

    /** Runs the update through the Persistence bean; the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        return persistence().update(query);
    }

    /** The rows of the table that match the criteria (all for a null criteria) and the rows that refer to them. */
    public static DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        List<Row> parents = new ArrayList<>();
        load(result, parents, tableName, criteria);
        for (int i = 0; i < parents.size(); i++) {
            Row parent = parents.get(i);
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(parent.getTableName())) {
                        load(result, parents, td.getTableName(), refersTo(td.getTableName(), fk, parent));
                    }
                }
            }
        }
        return result;
    }

    private static Criteria refersTo(String childTable, ForeignKeyDefinition fk, Row parent) {
        Criteria criteria = null;
        for (ForeignKeyColumnDefinition column : fk.getForeignKeyColumns()) {
            Criteria pair = new Criteria(Column.getColumn(childTable, column.getLocalColumnDefinition().getColumnName()),
                parent.get(column.getReferencedColumnDefinition().getColumnName()), 0);
            criteria = criteria == null ? pair : criteria.and(pair);
        }
        return criteria;
    }

    private static void load(WritableDataObject result, List<Row> loaded, String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        DataObject read = persistence().get(query);
        Iterator<Row> rows = read.getRows(tableName);
        while (rows.hasNext()) {
            Row row = rows.next();
            result.load(row);
            loaded.add(row);
        }
    }

    /** Creates the table (with its keys) when it does not exist yet and adds its definition; the module is not kept. */
    public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        try {
            MetaDataUtil.addDataDictionaryConfiguration(new DataDictionary(List.of(tableDefinition)));
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Adds the query's column to its table (operation 1, the only one callers use). */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        if (query.getOperationType() != 1) {
            throw new DataAccessException("Unsupported alter operation " + query.getOperationType());
        }
        String type = query.getDataType().endsWith("CHAR")
            ? query.getMaxLength() > 0 ? "VARCHAR(" + query.getMaxLength() + ")" : "VARCHAR"
            : query.getDataType().equals("BLOB") ? "BYTEA" : query.getDataType();
        if (!type.matches("[A-Z]+(\\([0-9]+\\))?")) {
            throw new DataAccessException("Unsupported data type " + query.getDataType());
        }
        persistence().execute(c -> {
            try (Statement st = c.createStatement()) {
                st.execute("ALTER TABLE " + MetaDataUtil.ident(query.getTableName()) + " ADD COLUMN "
                    + MetaDataUtil.ident(query.getColumnName()) + " " + type);
            }
            return null;
        });
    }
}
