/*
 * Stand-in for the platform: a data entity held as named values. References read from the data
 * file are resolved through the store on access; dotted paths walk references.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.host.Expr;
import kd.bos.host.Ref;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }

    /** The value at a dotted path, references resolved to their objects. */
    public Object get(String path) {
        Object current = this;
        for (String part : path.toLowerCase(Locale.ROOT).split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).values.get(part);
            if (current instanceof Ref) {
                current = ((Ref) current).resolve();
            }
        }
        return current;
    }

    /**
     * Reads the value stored under the name id, whatever the entity's key is called; the
     * platform's DynamicObject reads the property that its entity type marks as the primary key.
     */
    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : Expr.toDecimal(v).longValue();
    }

    public int getInt(String path) {
        Object v = get(path);
        return v == null ? 0 : Expr.toDecimal(v).intValue();
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        return entityName + "#" + getPkValue();
    }
}
