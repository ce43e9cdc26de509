/*
 * Stand-in for the platform: a grouping being built; sum/max/avg add aggregate columns after the
 * group columns, finish() gives the DataSet, grouped by H2 in the order the groups first appear.
 * Null keys group together.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[] {"max", field, alias});
        return this;
    }

    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[] {"avg", field, field});
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        StringBuilder keys = new StringBuilder();
        for (String g : groupFields) {
            String column = source.columns("X").apply(g);
            names.add(g);
            sql.append(column).append(", ");
            keys.append(keys.length() == 0 ? "" : ", ").append(column);
        }
        for (String[] a : aggregates) {
            String column = source.columns("X").apply(a[1]);
            boolean whole = whole(source.index(a[1]));
            String sum = whole ? "SUM(CAST(" + column + " AS BIGINT))" : "SUM(" + column + ")";
            names.add(a[2]);
            if ("max".equals(a[0])) {
                sql.append("MAX(").append(column).append("), ");
            } else if ("avg".equals(a[0])) {
                sql.append("DIV64(").append(sum).append(", COUNT(").append(column).append(")), ");
            } else {
                sql.append(whole ? "CAST(" + sum + " AS BIGINT), " : sum + ", ");
            }
        }
        sql.append("MIN(X.RN) FROM ").append(source.source("X", params)).append(" GROUP BY ").append(keys)
            .append(" ORDER BY MIN(X.RN)");
        return DataSet.of(names, DataSet.run(sql.toString(), params, names.size()));
    }

    /** A sum of whole numbers (or of nulls only) stays a whole number. */
    private boolean whole(int column) {
        for (Object[] r : source.rows) {
            if (r[column] != null && !(r[column] instanceof Long || r[column] instanceof Integer)) {
                return false;
            }
        }
        return true;
    }
}
