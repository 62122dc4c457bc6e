/*
 * Mutable bean for one timed stat event row: date and time keys, seconds, the event timestamp, a
 * transaction count and a JSON parameter string, added to whatever StatTable holds. Its setters
 * let EventBaseDAO's default BeanPropertyRowMapper fill it from underscored columns such as
 * date_key or json_params.
 */
package com.raltarel.qp.stat.shared.dao;

import java.sql.Timestamp;

public class FactEventStatTable extends StatTable {

    private Integer dateKey;

    private Integer timeKey;

    private Integer timeSeconds;

    private Timestamp eventTimestamp;

    private Integer noOfTransactions;

    /**
     * Protected rather than private, so subclasses can read and set it directly.
     */
    protected String jsonParams;

    public Integer getDateKey() {
        return dateKey;
    }

    public void setDateKey(Integer dateKey) {
        this.dateKey = dateKey;
    }

    public Integer getTimeKey() {
        return timeKey;
    }

    public void setTimeKey(Integer timeKey) {
        this.timeKey = timeKey;
    }

    public Integer getTimeSeconds() {
        return timeSeconds;
    }

    public void setTimeSeconds(Integer timeSeconds) {
        this.timeSeconds = timeSeconds;
    }

    public Timestamp getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Timestamp eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public Integer getNoOfTransactions() {
        return noOfTransactions;
    }

    public void setNoOfTransactions(Integer noOfTransactions) {
        this.noOfTransactions = noOfTransactions;
    }

    public String getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(String jsonParams) {
        this.jsonParams = jsonParams;
    }

    @Override
    public String toString() {
        // Quotes noOfTransactions, labels jsonParams as "parameters", and appends StatTable's own
        // text at the end.
        return "FactEventStatTable{" +
                "dateKey=" + dateKey +
                ", timeKey=" + timeKey +
                ", timeSeconds=" + timeSeconds +
                ", eventTimestamp=" + eventTimestamp +
                ", noOfTransactions='" + noOfTransactions + '\'' +
                ", parameters='" + jsonParams + '\'' +
                "} " + super.toString();
    }
}
