// Stand-in for the platform's QFilter: a query condition, evaluated in memory against stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** conditions joined in place: each is "and" or "or" with a filter, applied left to right */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** Joins the filter to this one in place, and returns this one. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    /** Joins the condition to this one in place, and returns this one. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins the filter to this one in place, and returns this one. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The stand-in's evaluation: does the row pass this filter and the ones joined to it. */
    public boolean matches(DynamicObject row) {
        boolean result = matchesOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesOwn(DynamicObject row) {
        if (property.matches("\\d+")) {
            // a constant condition such as 1 = 1, which passes every row
            return test(new BigDecimal(property));
        }
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        return found.stream().anyMatch(this::test);
    }

    /** Gathers the values at a path; an entry on the way gives the values of all its rows. */
    private static void collect(Object current, String path, List<Object> found) {
        if (current == null) {
            found.add(null);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            boolean multiSelect = current instanceof MulBasedataDynamicObjectCollection && path == null;
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, multiSelect ? "fbasedataid" : path, found);
            }
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (path == null) {
            found.add(object.getPkValue());
        } else if (object.getDataEntityType().getProperty(path) != null) {
            Object value = object.get(path);
            if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
                collect(value, null, found);
            } else {
                found.add(value);
            }
        } else if (path.endsWith("_id") && object.getDataEntityType().getProperty(path.substring(0, path.length() - 3)) != null) {
            collect(object.get(path.substring(0, path.length() - 3)), null, found);
        } else {
            int dot = path.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("No property '" + path + "' in " + object.getDataEntityType().getName());
            }
            collect(object.get(path.substring(0, dot)), path.substring(dot + 1), found);
        }
    }

    private boolean test(Object fieldValue) {
        switch (cp) {
            case "=":
                return compare(fieldValue, value) == 0;
            case "!=":
            case "<>":
                return compare(fieldValue, value) != 0;
            case ">":
                return compare(fieldValue, value) > 0;
            case ">=":
                return compare(fieldValue, value) >= 0;
            case "<":
                return compare(fieldValue, value) < 0;
            case "<=":
                return compare(fieldValue, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(fieldValue, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(fieldValue, v) == 0);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return fieldValue != null && Pattern.compile(regex, Pattern.DOTALL).matcher(text(fieldValue)).matches();
            case "is null":
                return fieldValue == null || "".equals(text(fieldValue).trim());
            case "is not null":
                return fieldValue != null && !"".equals(text(fieldValue).trim());
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    /** Compares like the database: numbers by value (an empty number is 0), dates by time, the rest as text. */
    private static int compare(Object left, Object right) {
        // In this stub a null field still gets an order (before any date, 0 as a number, empty as
        // text), so "<", "!=" or "not in" can pass a row that lacks the value. In SQL, a
        // comparison with NULL is unknown and drops the row.
        if (left instanceof Date || right instanceof Date) {
            if (left == null || right == null) {
                return left == right ? 0 : left == null ? -1 : 1;
            }
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return bool(left) == bool(right) ? 0 : 1;
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if ((left instanceof Number || right instanceof Number) && l != null && r != null) {
            return l.compareTo(r);
        }
        return text(left).compareTo(text(right));
    }

    private static boolean bool(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    private static BigDecimal number(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (cp.endsWith("null") ? ""
                : " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
