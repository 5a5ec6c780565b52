// Stand-in for the outside persistence framework's Ansi92SQLGenerator: only its nested Clause,
// the part of a statement a value or column is written into, which DTSQLGenerator passes on.
package com.adventnet.db.adapter;

public class Ansi92SQLGenerator {

    public enum Clause {
        SELECT,
        WHERE,
        GROUP_BY,
        ORDER_BY
    }
}
