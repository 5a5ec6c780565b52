// Stand-in for the outside persistence framework's CriteriaUtil: the name of a comparator code,
// for messages.
package com.adventnet.ds.query;

import java.lang.reflect.Field;

public final class CriteriaUtil {

    private CriteriaUtil() {
    }

    /** The QueryConstants name of the comparator, or its number when it has none. */
    public static String getComparatorString(int comparator) {
        for (Field field : QueryConstants.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == comparator) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.valueOf(comparator);
    }
}
