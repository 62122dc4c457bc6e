/*
 * Plain bean recording one failed message: where it was going, which job it belonged to, the
 * exception type and text, the message body, how often it has been resent and when it first and
 * last failed. It has no behaviour of its own; every field has a getter and setter, and only the
 * resend counter starts with a non-null value.
 */
package com.raltarel.qp.stat.kettle;

import java.sql.Timestamp;

/**
 * A Kettle job message that failed, as stored in failed_jobs and resent to its destination queue.
 */
public class FailedJob {

    private Long id;
    private String destination;
    private String jobName;
    /**
     * Exception type and message are kept as strings, so no Throwable is held with the record.
     */
    private String exceptionType;
    private String exceptionMessage;
    /**
     * Starts at 0, so a new record can be counted up without a null check; passing null to the
     * setter brings the null back.
     */
    private Integer resendCounter = 0;
    private String message;
    private Timestamp timestampFirstFailure;
    private Timestamp timestampLatestFailure;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Integer getResendCounter() {
        return resendCounter;
    }

    public void setResendCounter(Integer resendCounter) {
        this.resendCounter = resendCounter;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Timestamp getTimestampFirstFailure() {
        return timestampFirstFailure;
    }

    public void setTimestampFirstFailure(Timestamp timestampFirstFailure) {
        this.timestampFirstFailure = timestampFirstFailure;
    }

    public Timestamp getTimestampLatestFailure() {
        return timestampLatestFailure;
    }

    public void setTimestampLatestFailure(Timestamp timestampLatestFailure) {
        this.timestampLatestFailure = timestampLatestFailure;
    }
}
