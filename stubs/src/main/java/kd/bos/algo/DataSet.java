/*
 * Stand-in for the platform: an in-memory DataSet. Rows are read once through hasNext/next or
 * iteration; copy() gives a fresh reader over the same rows. The operations build new DataSets by
 * running SQL over an in-memory H2 database, with the rows handed over as parameters.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

    /** Builds a DataSet of the named columns over the given rows. */
    public static DataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.AnyType);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static Connection connection;

    /** The in-memory H2 database that runs the algebra, with DIV64 for the platform's division. */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:");
            try (Statement s = connection.createStatement()) {
                s.execute("CREATE ALIAS DIV64 FOR \"kd.bos.host.Expr.divide\"");
            }
        }
        return connection;
    }

    /**
     * This DataSet as a SQL table named alias: columns C1..Cn and RN, the row number that keeps the
     * order, each value a parameter of its own type.
     */
    String source(String alias, List<Object> params) {
        int n = meta.getFields().length;
        StringBuilder sb = new StringBuilder("(");
        if (rows.isEmpty()) {
            sb.append("SELECT ");
            for (int i = 1; i <= n; i++) {
                sb.append("NULL C").append(i).append(", ");
            }
            return sb.append("0 RN WHERE FALSE) ").append(alias).toString();
        }
        for (int r = 0; r < rows.size(); r++) {
            sb.append(r == 0 ? "VALUES (" : ", (");
            for (Object v : rows.get(r)) {
                sb.append(Expr.sqlValue(v, params)).append(", ");
            }
            sb.append(Expr.sqlValue((long) r, params)).append(')');
        }
        sb.append(") ").append(alias).append('(');
        for (int i = 1; i <= n; i++) {
            sb.append('C').append(i).append(", ");
        }
        return sb.append("RN)").toString();
    }

    /** Resolves a field name to its column in the table named alias. */
    Function<String, String> columns(String alias) {
        return name -> alias + ".C" + (index(name) + 1);
    }

    int index(String name) {
        int i = meta.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    /** Runs the query and reads the first width columns of each row. */
    static List<Object[]> run(String sql, List<Object> params, int width) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            List<Object[]> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        Object v = rs.getObject(i + 1);
                        if (v instanceof Integer) {
                            v = ((Integer) v).longValue();
                        } else if (v instanceof Timestamp) {
                            v = new Date(((Timestamp) v).getTime());
                        } else if (v instanceof OffsetDateTime) {
                            v = Date.from(((OffsetDateTime) v).toInstant());
                        }
                        row[i] = v;
                    }
                    out.add(row);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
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

    /**
     * Only moves the cursor past the last row, so hasNext turns false and iteration ends; the
     * platform's DataSet frees the resources behind it on close, but nothing is freed here.
     */
    public void close() {
        cursor = rows.size();
    }

    public DataSet select(String fields) {
        return select(Expr.splitList(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Object> params = new ArrayList<>();
        List<String> names = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String f : fields) {
            Expr.Item item = Expr.parseItem(f);
            names.add(item.alias);
            sql.append(item.expr.sql(columns("X"), params)).append(", ");
        }
        sql.append("X.RN FROM ").append(source("X", params)).append(" ORDER BY X.RN");
        return of(names, run(sql.toString(), params, names.size()));
    }

    public DataSet filter(String expression) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + source("X", params) + " WHERE COALESCE("
            + Expr.parse(expression).sql(columns("X"), params) + ", FALSE) ORDER BY X.RN";
        return new DataSet(meta, run(sql, params, meta.getFields().length));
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
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM (SELECT *, 0 S FROM " + source("X", params) + " UNION ALL SELECT *, 1 S FROM "
            + other.source("Y", params) + ") U ORDER BY U.S, U.RN";
        return new DataSet(meta, run(sql, params, meta.getFields().length));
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
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(source("X", params)).append(" ORDER BY ");
        for (String f : fields) {
            for (String key : Expr.splitList(f)) {
                String[] parts = key.trim().split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                sql.append("X.C").append(index(parts[0]) + 1).append(desc ? " DESC NULLS LAST, " : " NULLS FIRST, ");
            }
        }
        sql.append("X.RN");
        return new DataSet(meta, run(sql.toString(), params, meta.getFields().length));
    }
}
