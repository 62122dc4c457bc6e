/*
 * Holds one session's start instants for the session itself, for its current transaction and for
 * its wrap-up, together with running integer totals for transaction, wrap-up and session time and
 * a count of visits served; the class has no logic, and callers set and read each value through
 * plain accessors.
 */
package com.raltarel.qp.stat.db.fact;

import java.util.Date;

public class TempSession {
    private Date startTime;
    private Date transactionStartTime;
    private Date wrapupStartTime;
    /**
     * The three totals and the visit count start at zero instead of being unset, so a getter
     * called before any setter returns 0, while the Date fields return null until they are set.
     */
    private int transactionTime = 0;
    private int wrapupTime = 0;
    private int sessionTime = 0;
    private int visitsServed = 0;

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setTransactionStartTime(Date transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    public Date getTransactionStartTime() {
        return transactionStartTime;
    }

    public void setWrapupStartTime(Date wrapupStartTime) {
        this.wrapupStartTime = wrapupStartTime;
    }

    public Date getWrapupStartTime() {
        return wrapupStartTime;
    }

    public void setTransactionTime(int transactionTime) {
        this.transactionTime = transactionTime;
    }

    public int getTransactionTime() {
        return transactionTime;
    }

    public void setWrapupTime(int wrapupTime) {
        this.wrapupTime = wrapupTime;
    }

    public int getWrapupTime() {
        return wrapupTime;
    }

    public void setSessionTime(int sessionTime) {
        this.sessionTime = sessionTime;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    public void setVisitsServed(int visitsServed) {
        this.visitsServed = visitsServed;
    }

    public int getVisitsServed() {
        return visitsServed;
    }
}
