// Stand-in for the outside persistence framework's WritableDataObject: the DataObject that
// Persistence reads into and writes from. Table aliases are case-insensitive.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject {

    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final Set<Row> added = new LinkedHashSet<>();
    final Set<Row> updated = new LinkedHashSet<>();
    final List<Row> deleted = new ArrayList<>();
    /** The rows the last write inserted. */
    private final Set<Row> inserted = new HashSet<>();

    private List<Row> list(String alias) {
        return rows.getOrDefault(alias.toLowerCase(Locale.ROOT), Collections.emptyList());
    }

    /** Adds a row read from the database, with nothing to write. */
    void load(Row row) {
        rows.computeIfAbsent(row.alias.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(row);
    }

    @Override
    public void addRow(Row row) {
        load(row);
        added.add(row);
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        Row target = findRow(row);
        if (target == null) {
            throw new DataAccessException("Row not in this DataObject: " + row);
        }
        if (target != row) {
            target.values.putAll(row.values);
            target.changed.addAll(row.changed);
        }
        if (!added.contains(target)) {
            updated.add(target);
        }
    }

    @Override
    public void deleteRows(String tableAlias, Criteria criteria) {
        delete(tableAlias, criteria, true);
    }

    @Override
    public void deleteRowsIgnoreFK(String tableAlias, Criteria criteria) {
        delete(tableAlias, criteria, false);
    }

    private void delete(String tableAlias, Criteria criteria, boolean cascade) {
        for (Row r : matching(tableAlias, criteria)) {
            remove(r);
            if (cascade) {
                deleteDependants(r);
            }
        }
    }

    private void remove(Row r) {
        list(r.alias).remove(r);
        updated.remove(r);
        if (!added.remove(r)) {
            deleted.add(r);
        }
    }

    /** Deletes the rows whose foreign key refers to the row, recursively. */
    private void deleteDependants(Row parent) {
        for (Row child : allRows()) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(child.tableName);
            if (td != null && list(child.alias).contains(child) && td.getForeignKeyList().stream()
                .anyMatch(fk -> fk.getMasterTableName().equalsIgnoreCase(parent.tableName) && refersTo(child, fk, parent))) {
                remove(child);
                deleteDependants(child);
            }
        }
    }

    private static boolean refersTo(Row child, ForeignKeyDefinition fk, Row parent) {
        for (ForeignKeyColumnDefinition column : fk.getForeignKeyColumns()) {
            Object local = child.get(column.getLocalColumnDefinition().getColumnName());
            if (local == null || !Objects.equals(local, parent.get(column.getReferencedColumnDefinition().getColumnName()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<Row> getRows(String tableAlias) {
        return new ArrayList<>(list(tableAlias)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableAlias, Criteria criteria) {
        return matching(tableAlias, criteria).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableAlias) {
        return new ArrayList<>(list(tableAlias)).stream();
    }

    @Override
    public Object getFirstValue(String tableAlias, String columnName) {
        Row first = getFirstRow(tableAlias);
        return first == null ? null : first.get(columnName);
    }

    @Override
    public Row getFirstRow(String tableAlias) {
        List<Row> list = list(tableAlias);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableAlias, Criteria criteria) {
        List<Row> list = matching(tableAlias, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Row> matching(String tableAlias, Criteria criteria) {
        return list(tableAlias).stream().filter(r -> criteria == null || criteria.matches(r)).collect(Collectors.toList());
    }

    @Override
    public Row findRow(Row row) {
        List<Object> pk = row.pkValues();
        for (Row r : list(row.alias)) {
            if (r == row || pk != null && pk.equals(r.pkValues())) {
                return r;
            }
        }
        return null;
    }

    @Override
    public int size(String tableAlias) {
        return list(tableAlias).size();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        rows.forEach((alias, list) -> {
            if (!list.isEmpty()) {
                names.add(alias);
            }
        });
        return names;
    }

    @Override
    public DataObject getDataObject(List<String> tableNames, Row row) {
        WritableDataObject part = new WritableDataObject();
        part.load(row);
        addReferring(part, tableNames, row);
        return part;
    }

    /** Adds to the part the rows of the named tables that refer to the row by a foreign key, recursively. */
    private void addReferring(WritableDataObject part, List<String> tableNames, Row parent) {
        for (String alias : tableNames) {
            for (Row child : list(alias)) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(child.tableName);
                if (child != parent && !part.list(alias).contains(child) && td != null && td.getForeignKeyList().stream()
                    .anyMatch(fk -> fk.getMasterTableName().equalsIgnoreCase(parent.tableName) && refersTo(child, fk, parent))) {
                    part.load(child);
                    addReferring(part, tableNames, child);
                }
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public boolean containsTable(String tableAlias) {
        return !list(tableAlias).isEmpty();
    }

    @Override
    public Iterator<Row> getAddedRows(String tableAlias) {
        return list(tableAlias).stream().filter(r -> added.contains(r) || inserted.contains(r)).iterator();
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    /** Puts a generated value in place of its placeholder, wherever the placeholder was copied. */
    void replace(Object placeholder, Object value) {
        for (Row r : allRows()) {
            r.values.replaceAll((column, v) -> {
                if (v != placeholder) {
                    return v;
                }
                r.changed.add(column);
                return value;
            });
        }
    }

    /** Returns an action that puts every row back as it is now, for when a write is rolled back. */
    Runnable checkpoint() {
        List<Runnable> undo = new ArrayList<>();
        for (Row r : allRows()) {
            Map<String, Object> values = new LinkedHashMap<>(r.values);
            Map<String, Object> stored = r.stored == null ? null : new LinkedHashMap<>(r.stored);
            Set<String> changed = new HashSet<>(r.changed);
            undo.add(() -> {
                r.values.clear();
                r.values.putAll(values);
                r.stored = stored;
                r.changed.clear();
                r.changed.addAll(changed);
            });
        }
        return () -> undo.forEach(Runnable::run);
    }

    /** Called after the changes were written: every row is now as stored. */
    void written() {
        for (Row r : allRows()) {
            r.stored = new LinkedHashMap<>(r.values);
            r.changed.clear();
        }
        inserted.clear();
        inserted.addAll(added);
        added.clear();
        updated.clear();
        deleted.clear();
    }
}
