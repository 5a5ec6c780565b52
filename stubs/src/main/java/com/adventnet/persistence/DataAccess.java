// Stand-in for the outside persistence framework's static data access (com.adventnet.persistence.DataAccess): reads
// through the Persistence bean; a "personality" is a table's rows with the rows of the tables that refer to them by a
// foreign key, recursively.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;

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
}
