/*
 * Holds one service of an appointment event: its id, name, branch and an Integer
 * transaction_time_sl. The field and its accessors keep the underscored name, so Jackson, which
 * names properties after getters, sees transaction_time_sl without any annotation, while the
 * constructor takes it as transactionTimeSl.
 */
package com.raltarel.qp.stat.event.journey;

import com.raltarel.qp.stat.event.Branch;

/**
 * Service booked in an appointment, with its branch and target transaction time (service level).
 */
public class Service {

    private Integer id;
    private String name;
    private Branch branch;
    private Integer transaction_time_sl;

    public Service() {
    }

    /**
     * No argument is checked, so any of them may be null.
     */
    public Service(Integer id, String name, Branch branch, Integer transactionTimeSl) {
        this.id = id;
        this.name = name;
        this.branch = branch;
        this.transaction_time_sl = transactionTimeSl;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Integer getTransaction_time_sl() {
        return transaction_time_sl;
    }

    public void setTransaction_time_sl(Integer transactionTimeSl) {
        this.transaction_time_sl = transactionTimeSl;
    }

    @Override
    public String toString() {
        // Leaves out branch.
        return "Service{id=" + id + ", name='" + name + "', transaction_time_sl=" + transaction_time_sl + '}';
    }
}
