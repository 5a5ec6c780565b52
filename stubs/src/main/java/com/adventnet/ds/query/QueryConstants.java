// Stand-in for the outside persistence framework's QueryConstants: the comparator codes that
// Criteria takes, and the null comparators.
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** SQL LIKE: the value is the pattern, with % and _ as wildcards. */
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    /** The value is an Object[]. */
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;

    enum NullComparators {
        IS_NULL,
        IS_NOT_NULL
    }
}
