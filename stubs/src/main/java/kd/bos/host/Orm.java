/*
 * Stand-in for the platform: the ORM query engine over the store. A path walks references and
 * entry collections; each entry collection a query reads multiplies the header into one row per
 * entry (one row with null entry fields when there are none). A reference read as a value gives
 * its id.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /**
     * The platform runs such queries against the database; this stub takes every header from
     * Store.current().list and applies the filters, ordering and top limit in Java.
     */
    public static DataSet queryDataSet(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Expr.Item> items = items(select);
        List<String> names = new ArrayList<>();
        for (Expr.Item item : items) {
            names.add(item.alias);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Function<String, Object> row : rows(entity, items, filters, orderBy, top)) {
            Object[] o = new Object[items.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = items.get(i).expr.eval(row);
            }
            rows.add(o);
        }
        return DataSet.of(names, rows);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        DataSet ds = queryDataSet(entity, select, filters, orderBy, top);
        String[] names = ds.getRowMeta().getFieldNames();
        while (ds.hasNext()) {
            kd.bos.algo.Row r = ds.next();
            DynamicObject o = new DynamicObject(entity);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            out.add(o);
        }
        return out;
    }

    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Function<String, Object> row : rows(entity, items("id"), filters, orderBy, -1)) {
            ids.add(row.apply("id"));
        }
        List<Object> out = new ArrayList<>(ids);
        return top >= 0 && out.size() > top ? out.subList(0, top) : out;
    }

    private static List<Expr.Item> items(String select) {
        List<Expr.Item> items = new ArrayList<>();
        for (String s : Expr.splitList(select)) {
            items.add(Expr.parseItem(s));
        }
        return items;
    }

    /** The expanded, filtered and ordered rows, each as a path resolver. */
    private static List<Function<String, Object>> rows(String entity, List<Expr.Item> items, QFilter[] filters,
        String orderBy, int top) {
        List<DynamicObject> headers = Store.current().list(entity);
        Set<String> entryPaths = new TreeSet<>(Comparator.comparingInt((String s) -> s.split("\\.").length)
            .thenComparing(Comparator.naturalOrder()));
        Set<String> known = new LinkedHashSet<>();
        for (DynamicObject h : headers) {
            collectEntryPaths(h, "", known);
        }
        List<String> paths = new ArrayList<>();
        for (Expr.Item item : items) {
            item.expr.names(paths);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.paths(paths);
                }
            }
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String o : Expr.splitList(orderBy)) {
                String[] parts = o.trim().split("\\s+");
                orders.add(parts);
                paths.add(parts[0]);
            }
        }
        for (String p : paths) {
            String lower = p.toLowerCase(Locale.ROOT);
            for (String e : known) {
                if (lower.startsWith(e + ".")) {
                    entryPaths.add(e);
                }
            }
        }
        List<Function<String, Object>> out = new ArrayList<>();
        for (DynamicObject h : headers) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            Map<String, DynamicObject> first = new HashMap<>();
            first.put("", h);
            bindings.add(first);
            for (String e : entryPaths) {
                int dot = e.lastIndexOf('.');
                String parent = dot < 0 ? "" : e.substring(0, dot);
                String key = e.substring(dot + 1);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> b : bindings) {
                    DynamicObject owner = b.get(parent);
                    Object c = owner == null ? null : owner.getValues().get(key);
                    if (!(c instanceof DynamicObjectCollection) || ((DynamicObjectCollection) c).isEmpty()) {
                        Map<String, DynamicObject> copy = new HashMap<>(b);
                        copy.put(e, null);
                        next.add(copy);
                    } else {
                        for (DynamicObject entry : (DynamicObjectCollection) c) {
                            Map<String, DynamicObject> copy = new HashMap<>(b);
                            copy.put(e, entry);
                            next.add(copy);
                        }
                    }
                }
                bindings = next;
            }
            for (Map<String, DynamicObject> b : bindings) {
                Function<String, Object> resolver = path -> resolve(b, entryPaths, path);
                boolean pass = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        pass &= f == null || f.test(resolver);
                    }
                }
                if (pass) {
                    out.add(resolver);
                }
            }
        }
        Comparator<Function<String, Object>> order = (a, b) -> 0;
        for (String[] o : orders) {
            boolean desc = o.length > 1 && "desc".equalsIgnoreCase(o[1]);
            Comparator<Function<String, Object>> c = (a, b) -> {
                Object x = a.apply(o[0]);
                Object y = b.apply(o[0]);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Expr.compare(x, y);
            };
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        out.sort(order);
        return top >= 0 && out.size() > top ? out.subList(0, top) : out;
    }

    private static void collectEntryPaths(DynamicObject o, String prefix, Set<String> out) {
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                String path = prefix + e.getKey();
                out.add(path);
                for (DynamicObject entry : (DynamicObjectCollection) e.getValue()) {
                    collectEntryPaths(entry, path + ".", out);
                }
            }
        }
    }

    private static Object resolve(Map<String, DynamicObject> binding, Set<String> entryPaths, String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        String owner = "";
        for (String e : entryPaths) {
            if (lower.startsWith(e + ".") && e.length() > owner.length()) {
                owner = e;
            }
        }
        DynamicObject current = binding.get(owner);
        String rest = owner.isEmpty() ? lower : lower.substring(owner.length() + 1);
        String[] parts = rest.split("\\.");
        Object value = current;
        for (int i = 0; i < parts.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).getValues().get(parts[i]);
            if (value instanceof Ref) {
                value = i == parts.length - 1 ? ((Ref) value).id : ((Ref) value).resolve();
            }
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
