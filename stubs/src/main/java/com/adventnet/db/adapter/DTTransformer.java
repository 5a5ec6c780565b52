// Stand-in for the outside persistence framework's DTTransformer: the hook of a user-defined data
// type that the framework calls with a column's value on write (transform, the value to store) and
// on read (unTransform, the value to hand back). dataType is the data type's name.
package com.adventnet.db.adapter;

public interface DTTransformer {

    Object transform(String tableName, String columnName, Object value, String dataType);

    Object unTransform(String tableName, String columnName, Object value, String dataType);
}
