/*
 * Holds one calculation's totals: connected seconds, disconnected seconds and the disconnect
 * count. All three start at zero and change through the increase methods that CalculateTimesUtil
 * calls.
 */
package com.raltarel.qp.stat.calculation;

public class ConnectDuration {

    /**
     * Plain int sums; one day is 86400 seconds, so a single day's totals fit well within range.
     */
    int totalConnectDuration = 0;
    int totalDisconnectDuration = 0;

    int noOfDisconnects;

    public ConnectDuration() {
        noOfDisconnects = 0;
    }

    public int getTotalConnectDuration() {
        return totalConnectDuration;
    }

    public void increaseConnectDuration(int additionalDuration) {
        totalConnectDuration += additionalDuration;
    }

    public int getTotalDisconnectDuration() {
        return totalDisconnectDuration;
    }

    public void increaseDisconnectDuration(int additionalDuration) {
        totalDisconnectDuration += additionalDuration;
    }

    public int getNoOfDisconnects() {
        return noOfDisconnects;
    }

    public void increaseDisconnects() {
        noOfDisconnects++;
    }
}
