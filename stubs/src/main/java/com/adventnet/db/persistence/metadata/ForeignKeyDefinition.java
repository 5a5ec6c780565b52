// Stand-in for the outside persistence framework's ForeignKeyDefinition: a foreign key of the
// slave table onto the master table, with its ON DELETE rule.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForeignKeyDefinition {

    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;
    public static final int ON_DELETE_SET_DEFAULT = 3;

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private final List<ForeignKeyColumnDefinition> columns = new ArrayList<>();
    private int constraints = ON_DELETE_RESTRICT;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        columns.add(column);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** One of the ON_DELETE_ constants. */
    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }
}
