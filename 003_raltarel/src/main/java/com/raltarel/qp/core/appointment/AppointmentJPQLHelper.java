/*
 * Builds JPQL for two appointment searches. The matrix search pairs field names with values by
 * index: makeJpqlForMatrixParamSearch writes "a.field = :pN" terms, and bindParameters must then
 * be called on the created Query with the same values array so that each :pN gets its value,
 * converted to the parameter's type. The declarative search returns only a WHERE clause, with ids
 * written as numbers and time values checked against the time stamp pattern before they go into
 * the text.
 */
package com.raltarel.qp.core.appointment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Parameter;
import javax.persistence.Query;

/**
 * Builds the JPQL of the appointment searches. Field names become attribute paths only when they
 * are plain identifiers; search values are bound as parameters :p0, :p1 and so on.
 */
public class AppointmentJPQLHelper {

    /**
     * Time stamps such as "2020-01-31", "2020-01-31 08:00" or "2020-01-31T08:00:00.000".
     */
    private static final Pattern TIME_STAMP = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}([ T][0-9:.]*)?");

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Appointments whose fields equal the values of the same index, with the values bound by
     * bindParameters. The field "branchId" means the id of the appointment's branch.
     */
    public static String makeJpqlForMatrixParamSearch(String[] fields, Object[] values) {
        StringBuilder jpql = new StringBuilder("SELECT a FROM AppointmentJpa a WHERE ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                jpql.append(" AND ");
            }
            // e.g. fields {"branchId", "status"} give "SELECT a FROM AppointmentJpa a WHERE
            // a.branch.id = :p0 AND a.status = :p1".
            jpql.append(attributePath(fields[i])).append(" = :p").append(i);
        }
        return jpql.toString();
    }

    /**
     * Binds values[i] to parameter :p{i} of a query made from makeJpqlForMatrixParamSearch. A text
     * value for a number or enum attribute is converted to the attribute's type.
     */
    public static Query bindParameters(Query query, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            // JPA's getParameter throws IllegalArgumentException for a name the query lacks, so
            // values must not be longer than the fields the query was built from.
            Parameter<?> parameter = query.getParameter("p" + i);
            query.setParameter("p" + i, convert(values[i], parameter.getParameterType()));
        }
        return query;
    }

    /**
     * The WHERE clause of the search for appointments of a branch, a resource or a resource
     * group, starting and last updated within the given times; null values leave out their
     * condition. An upper bound includes every time stamp it is the start of, so "2020-01-31"
     * includes the whole day.
     */
    public static String makeJpqlForDeclarativeSearch(Integer branchId, Integer resourceId, Integer resourceGroupId,
            String fromDate, String toDate, String updateTimeFrom, String updateTimeTo) {
        List<String> conditions = new ArrayList<>();
        if (branchId != null) {
            // intValue keeps the id a plain number in the text. The resource ids below are written
            // in quotes as string literals.
            conditions.add("a.branch.id = " + branchId.intValue());
        }
        if (resourceId != null) {
            conditions.add("a.resourceId = '" + resourceId.intValue() + "'");
        }
        if (resourceGroupId != null) {
            conditions.add("a.resourceGroupId = '" + resourceGroupId.intValue() + "'");
        }
        addTimeConditions(conditions, "a.startTime", fromDate, toDate);
        addTimeConditions(conditions, "a.updateTime", updateTimeFrom, updateTimeTo);
        // e.g. branchId 5 and fromDate "2020-01-31" give "WHERE a.branch.id = 5 AND a.startTime >=
        // '2020-01-31'". With all arguments null the result is the empty string, not "WHERE".
        return conditions.isEmpty() ? "" : "WHERE " + String.join(" AND ", conditions);
    }

    private static void addTimeConditions(List<String> conditions, String path, String from, String to) {
        if (from != null) {
            conditions.add(path + " >= '" + timeStamp(from) + "'");
        }
        if (to != null) {
            String bound = timeStamp(to);
            // Comparing only a prefix as long as the bound makes the bound inclusive at its
            // precision. For toDate "2020-01-31" the condition is SUBSTRING(a.startTime, 1, 10) <=
            // '2020-01-31', so "2020-01-31 23:59" still matches. Lower bounds compare the full
            // value, and "2020-01-31" sorts before any time on that day.
            conditions.add("SUBSTRING(" + path + ", 1, " + bound.length() + ") <= '" + bound + "'");
        }
    }

    private static String timeStamp(String value) {
        // Only values that match TIME_STAMP in full are put into the query text; anything else,
        // e.g. "31.01.2020", throws IllegalArgumentException.
        if (!TIME_STAMP.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid time stamp: " + value);
        }
        return value;
    }

    private static String attributePath(String field) {
        // Checked before the null test, so "branchId" maps to the branch association rather than
        // to an attribute of that name.
        if ("branchId".equals(field)) {
            return "a.branch.id";
        }
        if (field == null || !IDENTIFIER.matcher(field).matches()) {
            throw new IllegalArgumentException("Invalid field name: " + field);
        }
        return "a." + field;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) {
        // Values that are not text, unknown types and String targets pass unchanged. e.g. "42" for
        // an Integer parameter becomes 42, and "ACTIVE" for an enum parameter becomes that
        // constant. Integer.valueOf, Long.valueOf and Enum.valueOf throw on text they cannot
        // parse, while Boolean.valueOf turns anything but "true" in any case into false.
        if (!(value instanceof String) || type == null || type == String.class) {
            return value;
        }
        String text = (String) value;
        if (type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == Long.class) {
            return Long.valueOf(text);
        } else if (type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        return value;
    }
}
