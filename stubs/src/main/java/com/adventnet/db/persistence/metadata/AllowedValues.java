// Stand-in for the outside persistence framework's AllowedValues: the only values a column may
// hold (a CHECK constraint here).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllowedValues {

    private final List<String> values = new ArrayList<>();

    public void addValue(String value) {
        values.add(value);
    }

    public List<String> getValueList() {
        return Collections.unmodifiableList(values);
    }
}
