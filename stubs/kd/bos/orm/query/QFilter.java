/*
 * Stand-in for the platform's query filter: an "=" or "in" condition on one field (a dotted path
 * through references and grids), joined with others by and, that really tests records of the
 * in-memory store. A referenced record compares by its id; a path through a grid matches when any
 * row matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this condition and every joined one. */
    public boolean test(DynamicObject record) {
        return matchesOwn(record) && ands.stream().allMatch(f -> f.test(record));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    private boolean matchesOwn(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        return found.stream().anyMatch(this::matches);
    }

    private boolean matches(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            default:
                // Only "=" and "in" are tested in this stub; any other operator throws here,
                // unlike the platform's QFilter, which also accepts comparisons such as ">", "<",
                // "!=" and "like".
                throw new IllegalArgumentException("unsupported compare " + compare);
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : List.of(value);
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current != null && "id".equals(path)) {
                found.add(current);
            }
            return;
        }
        DynamicObject record = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0 || record.getValues().containsKey(path)) {
            found.add(record.get(path));
            return;
        }
        collect(record.get(path.substring(0, dot)), path.substring(dot + 1), found);
    }

    private static Object plain(Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plain instanceof Number) {
            return new BigDecimal(plain.toString());
        }
        if (plain instanceof Boolean) {
            return (Boolean) plain ? "1" : "0";
        }
        return plain;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a instanceof BigDecimal && b != null && !(b instanceof BigDecimal)) {
            b = asNumber(b);
        } else if (b instanceof BigDecimal && a != null && !(a instanceof BigDecimal)) {
            a = asNumber(a);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    private static Object asNumber(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
