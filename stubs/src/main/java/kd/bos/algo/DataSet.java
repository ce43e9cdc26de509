/*
 * Stand-in for the platform: an in-memory DataSet. Rows are read once through hasNext/next or
 * iteration; copy() gives a fresh reader over the same rows. The operations build new DataSets.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Expr;

public class DataSet implements Iterable<Row> {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Builds a DataSet whose column types come from the first non-null value of each column. */
    public static DataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            fields[i] = new Field(names.get(i), DataType.of(sample));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    static Function<String, Object> scope(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.indexOf(name);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return row[i];
        };
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
        cursor = rows.size();
    }

    public DataSet select(String fields) {
        return select(Expr.splitList(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.add(Expr.parseItem(f));
        }
        List<String> names = new ArrayList<>();
        for (Expr.Item item : items) {
            names.add(item.alias);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = new Object[items.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = items.get(i).expr.eval(scope(meta, r));
            }
            out.add(o);
        }
        return of(names, out);
    }

    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Boolean.TRUE.equals(e.eval(scope(meta, r)))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expression, String name) {
        return addFields(new String[] {expression}, new String[] {name});
    }

    public DataSet addFields(String[] expressions, String[] names) {
        String[] items = new String[meta.getFields().length + names.length];
        String[] own = meta.getFieldNames();
        System.arraycopy(own, 0, items, 0, own.length);
        for (int i = 0; i < names.length; i++) {
            items[own.length + i] = expressions[i] + " as " + names[i];
        }
        return select(items);
    }

    public DataSet addNullField(String... names) {
        String[] nulls = new String[names.length];
        Arrays.fill(nulls, "null");
        return addFields(nulls, names);
    }

    public DataSet removeFields(String[] names) {
        List<String> keep = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            boolean removed = false;
            for (String n : names) {
                removed |= n.equalsIgnoreCase(f);
            }
            if (!removed) {
                keep.add(f);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    public DataSet union(DataSet other) {
        if (other.meta.getFields().length != meta.getFields().length) {
            throw new IllegalArgumentException("union of " + Arrays.toString(meta.getFieldNames()) + " and "
                + Arrays.toString(other.meta.getFieldNames()));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet orderBy(String[] fields) {
        List<String> keys = new ArrayList<>();
        for (String f : fields) {
            keys.addAll(Expr.splitList(f));
        }
        Comparator<Object[]> order = (a, b) -> 0;
        for (String key : keys) {
            String[] parts = key.trim().split("\\s+");
            int i = meta.indexOf(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> {
                if (a[i] == null || b[i] == null) {
                    return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                }
                return Expr.compare(a[i], b[i]);
            };
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        Collections.sort(out, order);
        return new DataSet(meta, out);
    }
}
