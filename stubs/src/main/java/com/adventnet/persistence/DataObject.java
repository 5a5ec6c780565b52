// Stand-in for the outside persistence framework's DataObject: rows grouped by table alias, with
// the rows added, updated and deleted since the last Persistence call, which
// Persistence.update(DataObject) then applies.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject {

    /** Adds a new row; Persistence.update inserts it. */
    void addRow(Row row) throws DataAccessException;

    /** Marks a row of this DataObject (the same object, or one with the same primary key) as updated. */
    void updateRow(Row row) throws DataAccessException;

    /**
     * Removes the rows of the alias that match the criteria (all of them for a null criteria), and
     * the rows of this DataObject that refer to them by a foreign key, recursively; Persistence.update
     * deletes them.
     */
    void deleteRows(String tableAlias, Criteria criteria) throws DataAccessException;

    /** Like deleteRows, without removing the rows that refer to the deleted ones. */
    void deleteRowsIgnoreFK(String tableAlias, Criteria criteria) throws DataAccessException;

    /** The rows of a table alias in the order read; empty when there are none. */
    Iterator<Row> getRows(String tableAlias) throws DataAccessException;

    /** The rows of a table alias that match the criteria (all of them for a null criteria). */
    Iterator<Row> getRows(String tableAlias, Criteria criteria) throws DataAccessException;

    /** The rows of a table alias in the order read, as a stream; empty when there are none. */
    Stream<Row> getRowsAsStream(String tableAlias) throws DataAccessException;

    /** The value of a column of the first row of a table alias, or null when it has no rows. */
    Object getFirstValue(String tableAlias, String columnName) throws DataAccessException;

    /** The first row of a table alias, or null. */
    Row getFirstRow(String tableAlias) throws DataAccessException;

    /** The first row of a table alias that matches the criteria (the first row for a null criteria), or null. */
    Row getRow(String tableAlias, Criteria criteria) throws DataAccessException;

    /** The row of this DataObject that is the given row or has its alias and primary key, or null. */
    Row findRow(Row row) throws DataAccessException;

    /** The number of rows of a table alias; 0 when there are none. */
    int size(String tableAlias) throws DataAccessException;

    /** The table aliases that have rows, in the order first read. */
    List<String> getTableNames() throws DataAccessException;

    /** A data object of the row and the rows of the named tables that refer to it by a foreign key, recursively. */
    DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

    /** Whether no table alias has rows. */
    boolean isEmpty() throws DataAccessException;

    /** Whether the table alias has rows. */
    boolean containsTable(String tableAlias) throws DataAccessException;

    /**
     * The rows of a table alias added and not written yet, and those the last Persistence call
     * inserted.
     */
    Iterator<Row> getAddedRows(String tableAlias) throws DataAccessException;
}
