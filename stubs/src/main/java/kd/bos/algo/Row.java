/*
 * Stand-in for the platform: one DataSet row with typed getters.
 */
package kd.bos.algo;

import java.util.Date;

import kd.bos.host.Expr;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Long.valueOf(Expr.toDecimal(v).longValue());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Boolean getBoolean(String name) {
        return (Boolean) get(name);
    }
}
