/*
 * Stand-in for the platform: the expression language of DataSet and ORM select/filter strings.
 * Parses literals, names and paths, comparisons, and/or/not, in, is null, arithmetic,
 * case when, cast, to_date and now(); evaluates them against a name resolver, or writes them as
 * H2 SQL for the DataSet algebra (a comparison with null is false there too).
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public abstract class Expr {

    public abstract Object eval(Function<String, Object> names);

    /** The expression in H2 SQL: names through the mapping, values as typed parameters. */
    public abstract String sql(Function<String, String> names, List<Object> params);

    /** Collects the names (paths) the expression reads. */
    public void names(List<String> out) {
    }

    /** A select item: the expression and the column name it gives. */
    public static final class Item {
        public final Expr expr;
        public final String alias;

        Item(Expr expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return e;
    }

    /** Parses "expr [as] alias" or a bare name. */
    public static Item parseItem(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        String alias;
        if (p.pos < p.tokens.size()) {
            if (p.peekIs("as")) {
                p.pos++;
            }
            alias = p.tokens.get(p.pos++);
            if (p.pos < p.tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
            }
        } else if (e instanceof Name) {
            alias = ((Name) e).name;
        } else {
            alias = text.trim();
        }
        return new Item(e, alias);
    }

    /** Splits a comma list at the top level (outside quotes and parentheses). */
    public static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                add(out, sb);
                continue;
            }
            sb.append(c);
        }
        add(out, sb);
        return out;
    }

    private static void add(List<String> out, StringBuilder sb) {
        if (sb.toString().trim().length() > 0) {
            out.add(sb.toString().trim());
        }
        sb.setLength(0);
    }

    // ---------------------------------------------------------------- values

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    /** A value as a parameter cast to its own type, so that a decimal keeps its scale. */
    public static String sqlValue(Object v, List<Object> params) {
        String type;
        if (v == null) {
            return "NULL";
        } else if (v instanceof Long || v instanceof Integer) {
            type = "BIGINT";
        } else if (v instanceof BigDecimal) {
            type = "NUMERIC(100000, " + Math.max(0, ((BigDecimal) v).scale()) + ")";
        } else if (v instanceof String) {
            type = "VARCHAR";
        } else if (v instanceof Boolean) {
            type = "BOOLEAN";
        } else if (v instanceof Date) {
            type = "TIMESTAMP";
            v = new Timestamp(((Date) v).getTime());
        } else {
            throw new IllegalArgumentException("no SQL type for " + v.getClass().getName());
        }
        params.add(v);
        return "CAST(? AS " + type + ")";
    }

    /** Division to 16 digits (SQL divides whole numbers as whole numbers); H2 calls it as DIV64. */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return a == null || b == null ? null : a.divide(b, MathContext.DECIMAL64);
    }

    private static String truthSql(Expr e, Function<String, String> names, List<Object> params) {
        return "COALESCE(" + e.sql(names, params) + ", FALSE)";
    }

    /** Compares two values: numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    // ---------------------------------------------------------------- nodes

    static final class Literal extends Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return value;
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            return sqlValue(value, params);
        }
    }

    static final class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            return names.apply(name);
        }

        @Override
        public void names(List<String> out) {
            out.add(name);
        }
    }

    static final class Binary extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public void names(List<String> out) {
            left.names(out);
            right.names(out);
        }

        @Override
        public Object eval(Function<String, Object> names) {
            if ("and".equals(op)) {
                return truth(left.eval(names)) && truth(right.eval(names));
            }
            if ("or".equals(op)) {
                return truth(left.eval(names)) || truth(right.eval(names));
            }
            Object a = left.eval(names);
            Object b = right.eval(names);
            if (a == null || b == null) {
                return "+-*/".contains(op) ? null : Boolean.FALSE;
            }
            switch (op) {
                case "+":
                    if (a instanceof String || b instanceof String) {
                        return a.toString() + b;
                    }
                    return number(toDecimal(a).add(toDecimal(b)), a, b);
                case "-":
                    return number(toDecimal(a).subtract(toDecimal(b)), a, b);
                case "*":
                    return number(toDecimal(a).multiply(toDecimal(b)), a, b);
                case "/":
                    return divide(toDecimal(a), toDecimal(b));
                case "=":
                    return compare(a, b) == 0;
                case "!=":
                case "<>":
                    return compare(a, b) != 0;
                case "<":
                    return compare(a, b) < 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">":
                    return compare(a, b) > 0;
                case ">=":
                    return compare(a, b) >= 0;
                default:
                    throw new IllegalArgumentException(op);
            }
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            if ("and".equals(op) || "or".equals(op)) {
                return "(" + truthSql(left, names, params) + " " + op.toUpperCase(Locale.ROOT) + " "
                    + truthSql(right, names, params) + ")";
            }
            String a = left.sql(names, params);
            String b = right.sql(names, params);
            if ("/".equals(op)) {
                return "DIV64(" + a + ", " + b + ")";
            }
            if ("+-*".contains(op)) {
                return "(" + a + " " + op + " " + b + ")";
            }
            return "COALESCE(" + a + " " + ("!=".equals(op) ? "<>" : op) + " " + b + ", FALSE)";
        }

        private static Object number(BigDecimal result, Object a, Object b) {
            boolean whole = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
            return whole ? (Object) result.longValue() : result;
        }
    }

    static final class Not extends Expr {
        final Expr inner;

        Not(Expr inner) {
            this.inner = inner;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return !truth(inner.eval(names));
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            return "(NOT " + truthSql(inner, names, params) + ")";
        }

        @Override
        public void names(List<String> out) {
            inner.names(out);
        }
    }

    static final class In extends Expr {
        final Expr value;
        final List<Expr> list;
        final boolean negate;

        In(Expr value, List<Expr> list, boolean negate) {
            this.value = value;
            this.list = list;
            this.negate = negate;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            Object v = value.eval(names);
            if (v == null) {
                return Boolean.FALSE;
            }
            boolean found = false;
            for (Expr e : list) {
                Object x = e.eval(names);
                if (x != null && compare(v, x) == 0) {
                    found = true;
                }
            }
            return found != negate;
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            String v = value.sql(names, params);
            if (list.isEmpty()) {
                return negate ? "(" + v + " IS NOT NULL)" : "FALSE";
            }
            StringBuilder sb = new StringBuilder("COALESCE(" + v + (negate ? " NOT IN (" : " IN ("));
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(list.get(i).sql(names, params));
            }
            return sb.append("), FALSE)").toString();
        }

        @Override
        public void names(List<String> out) {
            value.names(out);
        }
    }

    static final class IsNull extends Expr {
        final Expr value;
        final boolean negate;

        IsNull(Expr value, boolean negate) {
            this.value = value;
            this.negate = negate;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return (value.eval(names) == null) != negate;
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            return "(" + value.sql(names, params) + (negate ? " IS NOT NULL)" : " IS NULL)");
        }

        @Override
        public void names(List<String> out) {
            value.names(out);
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens = new ArrayList<>();
        Expr otherwise;

        @Override
        public Object eval(Function<String, Object> names) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(names))) {
                    return w[1].eval(names);
                }
            }
            return otherwise == null ? null : otherwise.eval(names);
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            StringBuilder sb = new StringBuilder("CASE");
            for (Expr[] w : whens) {
                sb.append(" WHEN ").append(truthSql(w[0], names, params)).append(" THEN ").append(w[1].sql(names, params));
            }
            if (otherwise != null) {
                sb.append(" ELSE ").append(otherwise.sql(names, params));
            }
            return sb.append(" END").toString();
        }

        @Override
        public void names(List<String> out) {
            for (Expr[] w : whens) {
                w[0].names(out);
                w[1].names(out);
            }
            if (otherwise != null) {
                otherwise.names(out);
            }
        }
    }

    static final class Call extends Expr {
        final String fn;
        final List<Expr> args;
        final String type;

        Call(String fn, List<Expr> args, String type) {
            this.fn = fn;
            this.args = args;
            this.type = type;
        }

        @Override
        public void names(List<String> out) {
            for (Expr a : args) {
                a.names(out);
            }
        }

        @Override
        public String sql(Function<String, String> names, List<Object> params) {
            if ("now".equals(fn)) {
                return sqlValue(Clock.now(), params);
            }
            String a = args.get(0).sql(names, params);
            if ("to_date".equals(fn)) {
                Expr pattern = args.get(1);
                return "PARSEDATETIME(" + a + ", " + (pattern instanceof Literal
                    ? sqlValue(String.valueOf(((Literal) pattern).value).replace("hh", "HH"), params)
                    : pattern.sql(names, params)) + ")";
            }
            if ("bigdecimal".equals(type)) {
                return "(" + a + " * CAST(1 AS NUMERIC))";
            }
            String sqlType = "long".equals(type) ? "BIGINT" : "string".equals(type) ? "VARCHAR"
                : "timestamp".equals(type) ? "TIMESTAMP" : null;
            return sqlType == null ? a : "CAST(" + a + " AS " + sqlType + ")";
        }

        @Override
        public Object eval(Function<String, Object> names) {
            switch (fn) {
                case "now":
                    return Clock.now();
                case "to_date":
                    String pattern = String.valueOf(args.get(1).eval(names)).replace("hh", "HH");
                    try {
                        return new SimpleDateFormat(pattern, Locale.ROOT).parse(String.valueOf(args.get(0).eval(names)));
                    } catch (java.text.ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                default:
                    Object v = args.get(0).eval(names);
                    if (v == null) {
                        return null;
                    }
                    if ("bigdecimal".equals(type)) {
                        return toDecimal(v);
                    }
                    if ("long".equals(type)) {
                        return toDecimal(v).longValue();
                    }
                    if ("string".equals(type)) {
                        return v.toString();
                    }
                    return v;
            }
        }
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        final List<String> tokens = new ArrayList<>();
        int pos;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int end = text.indexOf('\'', i + 1);
                    tokens.add(text.substring(i, end + 1));
                    i = end + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int start = i;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else if ((c == '<' || c == '>' || c == '!') && i + 1 < text.length()
                    && (text.charAt(i + 1) == '=' || c == '<' && text.charAt(i + 1) == '>')) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        boolean peekIs(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("expression ends too early: " + tokens);
            }
            return tokens.get(pos++);
        }

        void expect(String word) {
            String t = next();
            if (!t.equalsIgnoreCase(word)) {
                throw new IllegalArgumentException("expected " + word + " but found " + t + " in " + tokens);
            }
        }

        Expr or() {
            Expr e = and();
            while (peekIs("or")) {
                pos++;
                e = new Binary("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (peekIs("and")) {
                pos++;
                e = new Binary("and", e, not());
            }
            return e;
        }

        Expr not() {
            if (peekIs("not")) {
                pos++;
                return new Not(not());
            }
            return comparison();
        }

        Expr comparison() {
            Expr e = additive();
            if (pos >= tokens.size()) {
                return e;
            }
            String t = tokens.get(pos);
            if ("=".equals(t) || "!=".equals(t) || "<>".equals(t) || "<".equals(t) || "<=".equals(t)
                || ">".equals(t) || ">=".equals(t)) {
                pos++;
                return new Binary(t, e, additive());
            }
            boolean negate = false;
            if (peekIs("not") && pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("in")) {
                pos++;
                negate = true;
            }
            if (peekIs("in")) {
                pos++;
                expect("(");
                List<Expr> list = new ArrayList<>();
                while (!peekIs(")")) {
                    list.add(additive());
                    if (peekIs(",")) {
                        pos++;
                    }
                }
                pos++;
                return new In(e, list, negate);
            }
            if (peekIs("is")) {
                pos++;
                boolean not = false;
                if (peekIs("not")) {
                    pos++;
                    not = true;
                }
                expect("null");
                return new IsNull(e, not);
            }
            return e;
        }

        Expr additive() {
            Expr e = multiplicative();
            while (peekIs("+") || peekIs("-")) {
                String op = next();
                e = new Binary(op, e, multiplicative());
            }
            return e;
        }

        Expr multiplicative() {
            Expr e = unary();
            while (peekIs("*") || peekIs("/")) {
                String op = next();
                e = new Binary(op, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (peekIs("-")) {
                pos++;
                return new Binary("-", new Literal(0L), unary());
            }
            return primary();
        }

        Expr primary() {
            String t = next();
            if (t.startsWith("'")) {
                return new Literal(t.substring(1, t.length() - 1));
            }
            if ("(".equals(t)) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (Character.isDigit(t.charAt(0))) {
                if (t.endsWith("L") || t.endsWith("l")) {
                    return new Literal(Long.valueOf(t.substring(0, t.length() - 1)));
                }
                return t.contains(".") ? new Literal(new BigDecimal(t)) : new Literal(Long.valueOf(t));
            }
            String word = t.toLowerCase(Locale.ROOT);
            switch (word) {
                case "null":
                    return new Literal(null);
                case "true":
                    return new Literal(Boolean.TRUE);
                case "false":
                    return new Literal(Boolean.FALSE);
                case "case":
                    Case c = new Case();
                    while (peekIs("when")) {
                        pos++;
                        Expr cond = or();
                        expect("then");
                        c.whens.add(new Expr[] {cond, or()});
                    }
                    if (peekIs("else")) {
                        pos++;
                        c.otherwise = or();
                    }
                    expect("end");
                    return c;
                default:
                    break;
            }
            if (peekIs("(")) {
                pos++;
                List<Expr> args = new ArrayList<>();
                String type = null;
                while (!peekIs(")")) {
                    args.add(or());
                    if (peekIs("as")) {
                        pos++;
                        type = next().toLowerCase(Locale.ROOT);
                    }
                    if (peekIs(",")) {
                        pos++;
                    }
                }
                pos++;
                return new Call(word, args, type);
            }
            return new Name(t);
        }
    }

    /** Values of an "in" filter as a list. */
    public static List<Object> listOf(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                out.add(o);
            }
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }
}
