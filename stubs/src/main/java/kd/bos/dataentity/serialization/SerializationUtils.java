/*
 * Stand-in for the platform: JSON reading and writing.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializationUtils() {
    }

    /** Reads JSON into the given type; whole numbers read into a collection become Long. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            Object value = MAPPER.readValue(json, type);
            if (value instanceof Collection) {
                Collection out = value instanceof Set ? new LinkedHashSet() : new java.util.ArrayList();
                for (Object o : (Collection) value) {
                    out.add(o instanceof Integer ? Long.valueOf((Integer) o) : o);
                }
                return (T) out;
            }
            return (T) value;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
