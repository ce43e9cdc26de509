/*
 * Stand-in for the platform: a query condition "property cp value", with and/or parts joined on.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.host.Expr;

/**
 * Evaluates rows in memory: test reads each property through the resolver, or treats an all-digit
 * property as a Long constant. It then folds joined parts left to right with no precedence, so
 * a.and(b).or(c) means (a and b) or c. Comparisons other than the null checks are false when a
 * side is null, and an unknown operator throws.
 */
public class QFilter {
    private String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its parts read. */
    public void paths(List<String> out) {
        out.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).paths(out);
        }
    }

    /** Whether a row passes, the row's values read through the given resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(property.matches("\\d+") ? Long.valueOf(property) : resolver.apply(property));
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
            case "not in":
                if (actual == null) {
                    return false;
                }
                boolean found = false;
                for (Object v : Expr.listOf(value)) {
                    found |= v != null && Expr.compare(actual, v) == 0;
                }
                return found == "in".equals(cp);
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = Expr.compare(actual, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare " + cp);
                }
        }
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        StringBuilder sb = new StringBuilder(property + " " + cp + (shown == null ? "" : " " + shown));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
