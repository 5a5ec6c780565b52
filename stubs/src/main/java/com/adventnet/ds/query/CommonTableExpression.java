// Stand-in for the outside persistence framework's CommonTableExpression: a named sub-select of a
// WITH clause, used as a table by its name.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

/** columnNames may be empty: the columns then take the sub-select's names. */
public class CommonTableExpression extends Table {

    private final List<String> columnNames;
    private final SelectQuery query;
    private final boolean recursive;

    public CommonTableExpression(String name, List<String> columnNames, SelectQuery query, boolean recursive) {
        super(name, name);
        this.columnNames = new ArrayList<>(columnNames);
        this.query = query;
        this.recursive = recursive;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /** name [(columns)] AS (sub-select), as it stands in the WITH clause. */
    String definitionSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder(MetaDataUtil.ident(getTableName()));
        if (!columnNames.isEmpty()) {
            sql.append(" (");
            for (int i = 0; i < columnNames.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(MetaDataUtil.ident(columnNames.get(i)));
            }
            sql.append(')');
        }
        return sql.append(" AS (").append(query.toSQL(params, null)).append(')').toString();
    }
}
