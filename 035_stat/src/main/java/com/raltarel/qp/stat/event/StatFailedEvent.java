/*
 * Entity holding a failed event's record: the destination, the exception type and message, the
 * message text and its format version, whether the event was saved, how many resends have
 * happened, and the first and latest failure times. It only stores values through getters and
 * setters and adds these fields to its parent type.
 */
package com.raltarel.qp.stat.event;

import java.sql.Timestamp;

/**
 * An entity counterpart to a failed event
 */
public class StatFailedEvent extends TinyStatFailedEvent {
    private String destination;
    private String exceptionType;
    private String exceptionMessage;
    private Boolean eventSaved;
    /**
     * Starts at 0 rather than null, so a new record reads as never resent until setResendCounter
     * is called.
     */
    private Integer resendCounter = 0;
    private String message;
    private Integer messageVersion;
    /**
     * Both failure times are java.sql.Timestamp values set independently by their own setters;
     * nothing here keeps the first time at or before the latest.
     */
    private Timestamp timestampFirstFailure;
    private Timestamp timestampLatestFailure;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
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

    public Boolean getEventSaved() {
        return eventSaved;
    }

    public void setEventSaved(Boolean eventSaved) {
        this.eventSaved = eventSaved;
    }

    public Integer getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(Integer messageVersion) {
        this.messageVersion = messageVersion;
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
