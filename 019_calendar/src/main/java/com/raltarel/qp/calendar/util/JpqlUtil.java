/*
 * Builds query strings by concatenation. One is a JPQL appointment query: start and end form a
 * time-window filter, and every other key becomes an id equality or IN filter on a related path.
 * The other is a native SQL query listing customer ids for given appointment ids. Literals are
 * quoted with doubled single quotes, keys must consist of Java identifier characters, and ids are
 * parsed as longs before they are appended.
 */
package com.raltarel.qp.calendar.util;

import java.util.List;
import java.util.Map;

public class JpqlUtil {
    /**
     * Only the first value of start and of end is used; any further values are ignored.
     */
    public static String buildGetAppointmentJpaQuery(Map<String, List<String>> params) {
        String start = null;
        if (params.get("start") != null) {
            start = params.get("start").get(0);
        }

        String end = null;
        if (params.get("end") != null) {
            end = params.get("end").get(0);
        }

        StringBuilder buf = new StringBuilder();
        buf.append("SELECT a FROM Appointment a left join fetch a.services s");

        if (hasStartOrEndParam(start, end)) {
            buf.append(" WHERE ");

            if ((start != null) && (end != null)) {
                // This is an overlap test. It selects appointments that begin before the window
                // ends and end after it begins, so partly overlapping ones are included.
                buf.append("a.start < " + toLiteral(end) + " AND a.end > " + toLiteral(start) + " ");
            }

            if ((start == null) && (end != null)) {
                buf.append("a.end <= " + toLiteral(end) + " ");
            }

            if ((start != null) && (end == null)) {
                buf.append("a.start >= " + toLiteral(start) + " ");
            }
        }

        // When a window clause was written, getPredicates is asked to prefix its output with AND
        // instead of relying on a WHERE.
        String predicates = getPredicates("a", hasStartOrEndParam(start, end), params);
        // WHERE is added here only when there is no window clause and at least one predicate was
        // produced.
        if (hasParams(params) && !predicates.isEmpty() && !hasStartOrEndParam(start, end)) {
            buf.append(" WHERE ");
        }

        buf.append(predicates);

        return buf.toString();
    }

    private static boolean hasParams(Map<String, List<String>> params) {
        return !params.isEmpty();
    }

    private static String toLiteral(String value) {
        // Example: a'b becomes 'a''b', so a quote in the value cannot end the literal.
        return "'" + value.replace("'", "''") + "'";
    }

    private static String toIdList(String values) {
        StringBuilder ids = new StringBuilder();
        // Example: "1, 2" becomes "1,2". A non-numeric part throws NumberFormatException, which
        // aborts building the query.
        for (String value : values.split(",")) {
            if (ids.length() > 0) ids.append(",");
            ids.append(Long.parseLong(value.trim()));
        }
        return ids.toString();
    }

    private static String toPath(String key) {
        // Example: branch passes, while branch.id, an empty key or a key with spaces throws
        // IllegalArgumentException.
        if (key == null || key.isEmpty() || !Character.isJavaIdentifierStart(key.charAt(0))) {
            throw new IllegalArgumentException("Invalid query parameter: " + key);
        }
        for (int i = 1; i < key.length(); i++) {
            if (!Character.isJavaIdentifierPart(key.charAt(i))) {
                throw new IllegalArgumentException("Invalid query parameter: " + key);
            }
        }
        return key;
    }

    private static boolean hasStartOrEndParam(String start, String end) {
        return ((start != null) || (end != null));
    }

    /**
     * Keys that control paging, field selection, caching, time zone or the window are skipped.
     * Each remaining key becomes prefix.key.id compared to its ids, and the terms are joined with
     * AND.
     */
    public static String getPredicates(String prefix, boolean addInitialAnd, Map<String, List<String>> params) {
        boolean firstAndAdded = false;
        StringBuilder buf = new StringBuilder();

        for (String key : params.keySet()) {
            switch (key) {
            case "start":
                break;
            case "end":
                break;
            case "fields":
                break;
            case "offset":
                break; // Not interesting for query parameters.
            case "limit":
                break; // Not interesting for query parameters.
            case "nocache":
                break; // Not interesting for query parameters.
            case "timeZoneBranchId":
                break; // Not interesting for query parameters.
            default:
                if (params.get(key).size() == 1) {
                    String values = params.get(key).get(0);
                    if (!firstAndAdded && addInitialAnd) {
                        buf.append(" AND ");
                        firstAndAdded = true;
                    }

                    buf.append(prefix + "." + toPath(key)).append(".").append("id");

                    // A value starting with a comma has indexOf 0, so it falls into the
                    // single-value branch and fails in parseLong.
                    if ((values != null) && (values.indexOf(",") > 0)) {
                        buf.append(" IN (");
                        buf.append(toIdList(values));
                        buf.append(") ");
                    } else {
                        buf.append(" = ");
                        // A null value produces the text = null.
                        buf.append(values == null ? "null" : String.valueOf(Long.parseLong(values.trim())));
                    }

                    buf.append(" AND ");
                } else if (params.get(key).size() > 1) {
                    if (!firstAndAdded && addInitialAnd) {
                        buf.append(" AND ");
                        firstAndAdded = true;
                    }

                    buf.append(prefix + "." + toPath(key)).append(".").append("id");

                    buf.append(" IN (");
                    // Each value may itself hold several ids: ["1","2,3"] gives IN (1,2,3).
                    for (String value : params.get(key)) {
                        buf.append(toIdList(value)).append(",");
                    }

                    if (buf.toString().endsWith(",")) buf.setLength(buf.length() - 1);
                    
                    buf.append(") ");
                    buf.append(" AND ");
                }
            }
        }

        // This drops the final "AND " and leaves one trailing space; if nothing was appended, the
        // empty string is returned.
        if (buf.toString().endsWith("AND ")) buf.setLength(buf.length() - 4);
        return buf.toString();
    }

    public static String buildGetCustomerIdsForAppointmentsByIdsQuery(List<Long> ids) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.id, ac.customers FROM appointments a INNER JOIN appointment_customer ac ON ac.Appointment_id = a.id ");
        sql.append("WHERE a.id IN (");
        for (Long id : ids) {
        	// Ids are appended as numbers, so no quoting is needed; the last trailing comma is
        	// removed after the loop.
        	sql.append(id).append(",");
        }
        if(sql.toString().endsWith(","))
        	sql.setLength(sql.length()-1);
        sql.append(") ORDER BY a.id, ac.customers");
        return sql.toString();
    }
}
