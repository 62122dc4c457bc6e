/*
 * Adds first and last name columns to the client key, origin id, validity dates, id and name
 * inherited from AbstractSlowlyChangingDimension; both start null.
 */
package com.raltarel.qp.stat.db.scd;

/**
 * Row of dim_staff; the name is the user name.
 */
public class DimStaff extends AbstractSlowlyChangingDimension {

    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
