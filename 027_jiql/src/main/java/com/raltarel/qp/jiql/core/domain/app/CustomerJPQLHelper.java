/*
 * Builds JPQL strings for customer queries. One is a fixed bulk delete of every CustomerJpa whose
 * id does not appear among any appointment's customers. The others are select queries with one
 * condition per field, each comparing the lowercased attribute with a named parameter p0, p1 and
 * so on. Free-text search joins the conditions with OR and LIKE, while identification joins them
 * with AND and equality. Each field name is checked as a dotted identifier path before it is
 * concatenated into the query, and an invalid name throws IllegalArgumentException.
 */
package com.raltarel.qp.jiql.core.domain.app;

public class CustomerJPQLHelper {

	private final static String DELETE_CUSTOMERS_NOT_LINKED_TO_APPOINTMENT_SQL = "DELETE FROM CustomerJpa c WHERE c.id NOT IN (SELECT c.id FROM AppointmentJpa a JOIN a.customers c)";

	public static String makeJpqlForDeleteOfUnlinkedCustomers(){

		return DELETE_CUSTOMERS_NOT_LINKED_TO_APPOINTMENT_SQL;

	}

    /**
     * For the fields {"firstName", "lastName"} this gives: select c from CustomerJpa c where
     * LOWER(c.firstName) LIKE :p0 OR LOWER(c.lastName) LIKE :p1. An empty array leaves the string
     * ending in where with no condition.
     */
    public static String makeJpqlForFindCustomerByFreeText(String[] fields) {
    	String jpql = "select c from CustomerJpa c where ";
        for (int i=0; i< fields.length; i++) {
            requireAttributePath(fields[i]);
            if(i>0) jpql+=" OR ";
            jpql+="LOWER(c."+fields[i]+") LIKE :p"+i;
        }
        return jpql;
    }

    public static String makeJpqlForIdentifyCustomer(String[] fields) {
    	String jpql = "select c from CustomerJpa c where ";
        for (int i=0; i< fields.length; i++) {
            requireAttributePath(fields[i]);
            if(i>0) jpql+=" AND ";
            jpql+="LOWER(c."+fields[i]+") = :p"+i;
        }
        return jpql;
    }

    /**
     * Applies the same rule as isAttributePath in AppointmentManagerBean: null, empty, leading
     * digits, empty parts and non-identifier characters all fail.
     */
    private static void requireAttributePath(String name) {
        boolean valid = name != null && !name.isEmpty();
        if (valid) {
            for (String part : name.split("\\.", -1)) {
                if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                    valid = false;
                    break;
                }
                for (int i = 0; i < part.length(); i++) {
                    char c = part.charAt(i);
                    if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                        valid = false;
                    }
                }
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid field name: " + name);
        }
    }
}
