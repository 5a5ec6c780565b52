// Stand-in for the outside persistence framework's DataObject: rows grouped by table alias, with
// the rows added, updated and deleted since the last Persistence call, which
// Persistence.update(DataObject) then applies.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {

    /** Adds a new row; Persistence.update inserts it. */
    void addRow(Row row) throws DataAccessException;

    /** Marks a row of this DataObject (the same object, or one with the same primary key) as updated. */
    void updateRow(Row row) throws DataAccessException;

    /** Removes the rows of the alias that match the criteria; Persistence.update deletes them. */
    void deleteRows(String tableAlias, Criteria criteria) throws DataAccessException;

    /** The rows of a table alias in the order read; empty when there are none. */
    Iterator<Row> getRows(String tableAlias) throws DataAccessException;

    /** The first row of a table alias, or null. */
    Row getFirstRow(String tableAlias) throws DataAccessException;
}
