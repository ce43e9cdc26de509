/*
 * Stand-in for the platform: the in-memory database, loaded from the runner's JSON data file.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds one in-memory data set built from a JSON object. Entity names are stored lower-cased, so
 * lookups ignore case, and each array of rows becomes DynamicObjects. The context key holds
 * settings that contextLong reads. Each load replaces the shared current store. Values become
 * Long, BigDecimal, Boolean, Ref for objects with a ref key, nested collections, or Date for text
 * matching either date pattern exactly.
 */
public final class Store {
    private static Store current = new Store();
    private final Map<String, List<DynamicObject>> entities = new HashMap<>();
    private JsonNode context;

    public static Store current() {
        return current;
    }

    public static Store load(File file) throws IOException {
        return load(new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true)).readTree(file));
    }

    public static Store load(JsonNode root) {
        Store store = new Store();
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if ("context".equals(e.getKey())) {
                store.context = e.getValue();
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (JsonNode row : e.getValue()) {
                rows.add(toObject(e.getKey(), row));
            }
            store.entities.put(e.getKey().toLowerCase(), rows);
        }
        current = store;
        return store;
    }

    public List<DynamicObject> list(String entity) {
        List<DynamicObject> rows = entities.get(entity.toLowerCase());
        return rows == null ? Collections.<DynamicObject>emptyList() : rows;
    }

    public DynamicObject find(String entity, Object id) {
        for (DynamicObject o : list(entity)) {
            if (o.getPkValue() != null && id != null && Expr.compare(o.getPkValue(), id) == 0) {
                return o;
            }
        }
        return null;
    }

    public long contextLong(String key, long otherwise) {
        return context == null || !context.has(key) ? otherwise : context.get(key).asLong();
    }

    static DynamicObject toObject(String entity, JsonNode node) {
        DynamicObject o = new DynamicObject(entity);
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            o.set(e.getKey(), toValue(entity + "." + e.getKey(), e.getValue()));
        }
        return o;
    }

    /** A JSON value as a store value: references, entry collections, Long, BigDecimal, dates. */
    public static Object toValue(String entity, JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isObject() && v.has("ref")) {
            return new Ref(v.get("ref").asText(), v.get("id").asLong());
        }
        if (v.isObject()) {
            return toObject(entity, v);
        }
        if (v.isArray()) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (JsonNode x : v) {
                c.add(toObject(entity, x));
            }
            return c;
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        if (v.isIntegralNumber()) {
            return v.asLong();
        }
        if (v.isNumber()) {
            return v.decimalValue();
        }
        return parseText(v.asText());
    }

    static Object parseText(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (text.length() == p.length() && text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(text);
                } catch (ParseException e) {
                    return text;
                }
            }
        }
        return text;
    }
}
