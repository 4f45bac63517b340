/*
 * Host stand-in: converts values between what the code sets, what a DynamicObject keeps and what
 * the database stores, by the kind of the property (booleans are stored as "1"/"0").
 */
package standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    /** The value kept in memory for a property of this kind. */
    public static Object convert(String kind, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        switch (kind) {
            case "text":
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                if (value instanceof Date) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                }
                return value.toString();
            case "bool":
                return toBoolean(value);
            case "int":
                return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                String text = String.valueOf(value).trim();
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            } catch (ParseException ignored) {
                // try the next shape
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /** A reference id in the key type of the referenced entity; null for an empty id. */
    public static Object refId(Object value, boolean stringKey) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (stringKey) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : text;
        }
        long id = toLong(value);
        return id == 0L ? null : id;
    }

    /** The value written to the database for a property of this kind. */
    public static Object toDb(String kind, Object value) {
        switch (kind) {
            case "text":
                return value == null ? "" : convert(kind, value);
            case "bool":
                return toBoolean(value) ? "1" : "0";
            case "date":
                Date date = toDate(value);
                return date == null ? null : new Timestamp(date.getTime());
            default:
                return value == null ? null : convert(kind, value);
        }
    }

    /** The value read from the database for a property of this kind. */
    public static Object fromDb(String kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "bool":
                return toBoolean(value);
            case "int":
                return ((Number) value).intValue();
            case "long":
                return ((Number) value).longValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            default:
                return value;
        }
    }

    /** The SQL column type of a kind; refs take the key type of the referenced entity. */
    public static String sqlType(String kind, boolean stringKey) {
        switch (kind) {
            case "bool":
                return "char(1)";
            case "int":
                return "integer";
            case "long":
                return "bigint";
            case "decimal":
                return "numeric(23,10)";
            case "date":
                return "timestamp";
            case "ref":
                return stringKey ? "varchar(200)" : "bigint";
            default:
                return "text";
        }
    }
}
