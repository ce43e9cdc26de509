/*
 * Stand-in for the platform: a join being built; on() adds key pairs, select() names the output
 * columns of each side (expressions allowed), finish() gives the DataSet.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    static String keyPart(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString();
    }

    private String key(RowMeta meta, Object[] row, int side) {
        StringBuilder sb = new StringBuilder();
        for (String[] k : keys) {
            int i = meta.indexOf(k[side]);
            if (i < 0) {
                throw new IllegalArgumentException("no join field " + k[side]);
            }
            String part = keyPart(row[i]);
            if (part == null) {
                return null;
            }
            sb.append(part).append('\u0001');
        }
        return sb.toString();
    }

    public DataSet finish() {
        Map<String, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            String k = key(right.meta, r, 1);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Expr.Item> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String f : leftFields) {
            items.add(Expr.parseItem(f));
        }
        for (String f : rightFields) {
            items.add(Expr.parseItem(f));
        }
        for (Expr.Item item : items) {
            names.add(item.alias);
        }
        Object[] nullRight = new Object[right.meta.getFields().length];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            String k = key(left.meta, l, 0);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null) {
                if (type == JoinType.INNER) {
                    continue;
                }
                matches = new ArrayList<>();
                matches.add(nullRight);
            }
            for (Object[] r : matches) {
                Function<String, Object> leftScope = DataSet.scope(left.meta, l);
                Function<String, Object> rightScope = name -> {
                    int i = right.meta.indexOf(name);
                    return i >= 0 ? r[i] : leftScope.apply(name);
                };
                Object[] o = new Object[items.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = items.get(i).expr.eval(i < leftFields.length ? leftScope : rightScope);
                }
                out.add(o);
            }
        }
        return DataSet.of(names, out);
    }
}
