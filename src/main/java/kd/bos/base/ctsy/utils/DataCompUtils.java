/*
 * Supplies the select-field lists used to load data comparison records, pulls out the source and
 * target field paths a comparison expression refers to, and normalizes values to trimmed strings.
 * Both field lists are built with CtsyUtils.getSelectField. The class only holds static members
 * and cannot be instantiated.
 */
package kd.bos.base.ctsy.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataCompUtils {
    private DataCompUtils() {
    }

    private static final String TS_EXPR = "ts_expr";
    private static final String DATA_SCOPE = "data_scope";
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    private static final String DATA_COPY = "data_copy";
    private static final String DATA_COPY_TRIGGER = "data_copy_trigger";
    private static final String TRIGGER = "trigger";
    private static final String AUTO_COMPENSATE = "auto_compensate";
    private static final String STRATEGY = "strategy";
    private static final String SRC_TS_FIELD = "src_ts_field";
    private static final String TAR_TS_FIELD = "tar_ts_field";
    private static final String SRC_FIELD = "src_field";
    private static final String TAR_FIELD = "tar_field";
    private static final String PROTECT_LEVEL = "protect_level";
    private static final String DATA_COMP = "data_comp";
    private static final String COMP_OBJECT = "comp_object";
    /**
     * Entry columns are given as entry.column paths, so the query returns the data_scope filter
     * rows along with the header.
     */
    private static final String FILTER_LEFT_BRACKET = "data_scope.filter_left_bracket";
    private static final String FILTER_COLUMN = "data_scope.filter_column";
    private static final String FILTER_LABEL = "data_scope.filter_label";
    private static final String FILTER_COMPARE = "data_scope.filter_compare";
    private static final String FILTER_VALUE_VAR = "data_scope.filter_value_var";
    private static final String FILTER_VALUE_FIXED = "data_scope.filter_value_fixed";
    private static final String FILTER_RIGHT_BRACKET = "data_scope.filter_right_bracket";
    private static final String FILTER_LINK = "data_scope.filter_link";

    /**
     * Parameter entry columns use the same entry.column form, so parameter rows load with the
     * header.
     */
    private static final String PARAM_NAME = "params_entryentity.param_name";
    private static final String PARAM_TITLE = "params_entryentity.param_title";
    private static final String PARAM_TYPE = "params_entryentity.param_type";
    private static final String PARAM_VALUE = "params_entryentity.param_value";
    private static final String PARAM_REMARK = "params_entryentity.param_remark";

    /**
     * Field list for the CTSY comparison entity: the shared header, filter and parameter fields,
     * plus group, status, enable, the audit fields, data_comp and comp_object.
     */
    public static String getCtsyDataCompFields() {
        return CtsyUtils.getSelectField("id", "number", "name",
                DATA_COPY, DATA_COPY_TRIGGER, AUTO_COMPENSATE, TRIGGER, STRATEGY, SRC_TS_FIELD,
                TAR_TS_FIELD, SRC_FIELD, TAR_FIELD, TS_EXPR, PROTECT_LEVEL, DATA_SCOPE,
                FILTER_LEFT_BRACKET, FILTER_COLUMN, FILTER_LABEL, FILTER_COMPARE,
                FILTER_VALUE_VAR, FILTER_VALUE_FIXED, FILTER_RIGHT_BRACKET, FILTER_LINK,
                PARAMS_ENTRY_ENTITY, PARAM_NAME, PARAM_TITLE, PARAM_TYPE, PARAM_VALUE,
                PARAM_REMARK, "group",
                "status", "enable", "creator",
                "modifier", "createtime", "modifytime",
                DATA_COMP, COMP_OBJECT);
    }

    /**
     * Same shared fields as getCtsyDataCompFields, with job_mutex in place of the status, audit
     * and comparison fields.
     */
    public static String getIscDataCompFields() {
        return CtsyUtils.getSelectField("id", "number", "name",
                DATA_COPY, DATA_COPY_TRIGGER, AUTO_COMPENSATE, TRIGGER, STRATEGY, SRC_TS_FIELD,
                TAR_TS_FIELD, SRC_FIELD, TAR_FIELD, TS_EXPR, PROTECT_LEVEL, DATA_SCOPE,
                FILTER_LEFT_BRACKET, FILTER_COLUMN, FILTER_LABEL, FILTER_COMPARE,
                FILTER_VALUE_VAR, FILTER_VALUE_FIXED, FILTER_RIGHT_BRACKET, FILTER_LINK,
                PARAMS_ENTRY_ENTITY, PARAM_NAME, PARAM_TITLE, PARAM_TYPE, PARAM_VALUE,
                PARAM_REMARK,
                "job_mutex");
    }

    /**
     * Collects every src.x and tar.x reference under the keys src and tar, in order of appearance
     * and with duplicates kept; both lists are always present. Example: src.org.number =
     * tar.org_no gives src [org.number] and tar [org_no]. A path needs a leading letter or
     * underscore and at least two characters, so src.a is not captured; expression must be
     * non-null.
     */
    public static Map<String, List<String>> parseExpression(String expression) {
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("src", new ArrayList<>(10));
        resultMap.put("tar", new ArrayList<>(10));

        Pattern srcPattern = Pattern.compile("src\\.([a-zA-Z_][a-zA-Z0-9_.]+)");
        Pattern tarPattern = Pattern.compile("tar\\.([a-zA-Z_][a-zA-Z0-9_.]+)");
        Matcher srcMatcher = srcPattern.matcher(expression);
        Matcher tarMatcher = tarPattern.matcher(expression);
        while (srcMatcher.find()) {
            String path = srcMatcher.group(1);
            resultMap.get("src").add(path);
        }
        while (tarMatcher.find()) {
            String path = tarMatcher.group(1);
            resultMap.get("tar").add(path);
        }
        return resultMap;
    }

    /**
     * Turns a value into a trimmed, non-empty string or null. A BigDecimal is rendered without an
     * exponent and is not trimmed, so 1E+3 gives 1000. Other values use toString, so "  ab " gives
     * ab and "   " gives null.
     */
    public static String s(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal)o).toPlainString();
        }
        String s = o.toString();
        if (s == null) {
            return null;
        } else {
            s = s.trim();
            return s.length() == 0 ? null : s;
        }
    }
}
