/*
 * Collects request parameters from a JAX-RS UriInfo: the matrix parameters of one named path
 * segment, optionally merged with the query parameters into a plain map of lists. getParameters
 * calls getMatrixParameters first and then appends the query values, so a name that appears in
 * both places lists its matrix values first. When no segment matches, an empty Parameters map
 * stands in, so callers never get null from the matrix lookup.
 */
package com.raltarel.qp.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

/**
 * Reads the parameters of a request: the matrix parameters of a named path segment, e.g.
 * /visits;queueId=1, and the query parameters.
 */
public class UriInfoUtil {

    /**
     * Returns the matrix parameters of the last path segment named segmentName; empty if the path
     * has no such segment.
     */
    public static MultivaluedMap<String, String> getMatrixParameters(UriInfo uriInfo, String segmentName) {
        MultivaluedMap<String, String> parameters = new Parameters();
        for (PathSegment segment : uriInfo.getPathSegments()) {
            // The path is compared exactly and is case-sensitive. PathSegment.getPath leaves out
            // the matrix part, so "visits" matches /visits;queueId=1.
            if (segmentName.equals(segment.getPath())) {
                parameters = segment.getMatrixParameters();
            }
        }
        return parameters;
    }

    /**
     * Returns the matrix parameters of the path segment named segmentName together with the query
     * parameters; values of a name given in both places are joined.
     */
    public static Map<String, List<String>> getParameters(UriInfo uriInfo, String segmentName) {
        Map<String, List<String>> parameters = new HashMap<>();
        // The order matters: matrix values are added first, so /visits;queueId=1?queueId=2 gives
        // the list [1, 2].
        addAll(parameters, getMatrixParameters(uriInfo, segmentName));
        addAll(parameters, uriInfo.getQueryParameters());
        return parameters;
    }

    /**
     * Every list in the target is created here, so appending never changes the source's lists.
     */
    private static void addAll(Map<String, List<String>> to, Map<String, List<String>> from) {
        for (Map.Entry<String, List<String>> entry : from.entrySet()) {
            List<String> values = to.get(entry.getKey());
            if (values == null) {
                values = new ArrayList<>();
                to.put(entry.getKey(), values);
            }
            values.addAll(entry.getValue());
        }
    }

    /**
     * An empty parameter map, for a path without the segment. Written for JAX-RS 1.1 and 2.0 alike.
     */
    private static class Parameters extends HashMap<String, List<String>> implements MultivaluedMap<String, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public void putSingle(String key, String value) {
            // Replaces any earlier values with a new single-element list.
            List<String> values = new ArrayList<>();
            values.add(value);
            put(key, values);
        }

        @Override
        public void add(String key, String value) {
            // The list is created on first use, so later adds for the key find it.
            List<String> values = get(key);
            if (values == null) {
                values = new ArrayList<>();
                put(key, values);
            }
            values.add(value);
        }

        @Override
        public String getFirst(String key) {
            List<String> values = get(key);
            // A missing key and an empty list both give null.
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public void addAll(String key, String... newValues) {
            for (String value : newValues) {
                add(key, value);
            }
        }

        public void addAll(String key, List<String> newValues) {
            for (String value : newValues) {
                add(key, value);
            }
        }

        /**
         * Appends the value, then moves the last element to index 0; for example [a, b] with c
         * becomes [c, a, b].
         */
        public void addFirst(String key, String value) {
            add(key, value);
            List<String> values = get(key);
            values.add(0, values.remove(values.size() - 1));
        }

        /**
         * The key sets must match exactly, and for each key the lists must have the same size and
         * contain each other's elements, in any order.
         */
        public boolean equalsIgnoreValueOrder(MultivaluedMap<String, String> other) {
            if (!keySet().equals(other.keySet())) {
                return false;
            }
            for (Map.Entry<String, List<String>> entry : entrySet()) {
                List<String> otherValues = other.get(entry.getKey());
                if (entry.getValue().size() != otherValues.size() || !entry.getValue().containsAll(otherValues)
                        || !otherValues.containsAll(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
    }
}
