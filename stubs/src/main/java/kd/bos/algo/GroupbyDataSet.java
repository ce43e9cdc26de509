/*
 * Stand-in for the platform: a grouping being built; sum/max/avg add aggregate columns after the
 * group columns, finish() gives the DataSet. Null keys group together.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;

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
        RowMeta meta = source.meta;
        int[] keyIdx = new int[groupFields.length];
        for (int i = 0; i < keyIdx.length; i++) {
            keyIdx[i] = meta.indexOf(groupFields[i]);
            if (keyIdx[i] < 0) {
                throw new IllegalArgumentException("no group field " + groupFields[i]);
            }
        }
        Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows) {
            List<String> key = new ArrayList<>();
            for (int i : keyIdx) {
                key.add(JoinDataSet.keyPart(r[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<String> names = new ArrayList<>();
        for (String g : groupFields) {
            names.add(g);
        }
        for (String[] a : aggregates) {
            names.add(a[2]);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] o = new Object[names.size()];
            for (int i = 0; i < keyIdx.length; i++) {
                o[i] = rows.get(0)[keyIdx[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                o[keyIdx.length + a] = aggregate(aggregates.get(a), rows, meta);
            }
            out.add(o);
        }
        return DataSet.of(names, out);
    }

    private static Object aggregate(String[] agg, List<Object[]> rows, RowMeta meta) {
        int i = meta.indexOf(agg[1]);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + agg[1]);
        }
        Object best = null;
        BigDecimal total = null;
        boolean whole = true;
        int count = 0;
        for (Object[] r : rows) {
            Object v = r[i];
            if (v == null) {
                continue;
            }
            count++;
            if ("max".equals(agg[0])) {
                if (best == null || Expr.compare(v, best) > 0) {
                    best = v;
                }
            } else {
                whole &= v instanceof Long || v instanceof Integer;
                total = total == null ? Expr.toDecimal(v) : total.add(Expr.toDecimal(v));
            }
        }
        if ("max".equals(agg[0])) {
            return best;
        }
        if ("avg".equals(agg[0])) {
            return total == null ? null : total.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
        }
        if (total == null) {
            return null;
        }
        return whole ? (Object) total.longValue() : total;
    }
}
