/*
 * Stand-in for the platform: a join being built; on() adds key pairs, select() names the output
 * columns of each side (expressions allowed), finish() gives the DataSet, joined by H2 in the
 * order of the left rows, then of their matches.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        Function<String, String> leftColumns = left.columns("L");
        Function<String, String> rightColumns = name -> right.meta.indexOf(name) >= 0
            ? right.columns("R").apply(name) : leftColumns.apply(name);
        for (int i = 0; i < leftFields.length + rightFields.length; i++) {
            boolean leftSide = i < leftFields.length;
            Expr.Item item = Expr.parseItem(leftSide ? leftFields[i] : rightFields[i - leftFields.length]);
            names.add(item.alias);
            sql.append(item.expr.sql(leftSide ? leftColumns : rightColumns, params)).append(", ");
        }
        sql.append("L.RN FROM ").append(left.source("L", params))
            .append(type == JoinType.INNER ? " JOIN " : " LEFT JOIN ").append(right.source("R", params)).append(" ON TRUE");
        for (String[] k : keys) {
            sql.append(" AND ").append(leftColumns.apply(k[0])).append(" = ").append(right.columns("R").apply(k[1]));
        }
        sql.append(" ORDER BY L.RN, R.RN");
        return DataSet.of(names, DataSet.run(sql.toString(), params, names.size()));
    }
}
