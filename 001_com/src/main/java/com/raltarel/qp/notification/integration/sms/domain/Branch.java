package com.raltarel.qp.notification.integration.sms.domain;

/**
 * A branch known by its id only.
 */
public class Branch {

    private int id;

    public Branch(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
