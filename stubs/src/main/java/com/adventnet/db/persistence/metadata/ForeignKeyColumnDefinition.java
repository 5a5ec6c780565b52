// Stand-in for the outside persistence framework's ForeignKeyColumnDefinition: one local column of
// a foreign key and the master column it refers to.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }
}
