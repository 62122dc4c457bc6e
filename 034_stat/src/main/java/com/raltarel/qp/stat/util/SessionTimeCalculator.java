/*
 * Turns an ordered list of session events into TempSession records that hold the session length,
 * summed transaction and wrap-up seconds, and a count of visits served. processEvents walks the
 * events once and passes each type to a handler that updates the current session, which is the one
 * most recently started. Events must come in time order and begin with SESSION_START, because
 * every other handler works on the current session. A transaction that starts on a different
 * calendar day splits the session in two.
 */
package com.raltarel.qp.stat.util;

import com.raltarel.qp.stat.db.fact.TempSession;
import com.raltarel.qp.stat.json.SessionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class contains code to translate resource usage events into session entities.
 */
public final class SessionTimeCalculator {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Logger log = LoggerFactory.getLogger(SessionTimeCalculator.class);


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Nested Classes
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final class SessionComparator implements Comparator<TempSession> {
        /**
         * Orders sessions by start time, earliest first.
         */
        @Override
        public int compare(final TempSession session1, final TempSession session2) {
            return session1.getStartTime().compareTo(session2.getStartTime());
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private List<TempSession> producedSessions = new ArrayList<TempSession>();
    /**
     * The session that later events update; each SESSION_START sets it, and only the next one
     * replaces it.
     */
    private TempSession sessionBeingProcessed;
    private String logTag;


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public SessionTimeCalculator(final String logTag) {
        this.logTag = logTag;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void processEvents(final List<SessionEvent> events) {

        // ensure we are empty, in case the calculator object is reused
        producedSessions.clear();
        sessionBeingProcessed = null;

        // Event types other than the five handled are ignored.
        for (SessionEvent event : events) {
            switch (event.getEventType()) {

                case SESSION_START:
                    handleSessionStart(event.getTimeStamp());
                    break;

                case SESSION_START_TRANSACTION:
                    handleTransactionStart(event.getTimeStamp());
                    break;

                case SESSION_WRAPUP:
                    handleWrapupStart(event.getTimeStamp());
                    break;

                case SESSION_END_TRANSACTION:
                    handleTransactionEnd(event.getTimeStamp());
                    break;

                case SESSION_END:
                    handleSessionEnd(event.getTimeStamp());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This method starts a new Session, hence the "sessionBeingProcessed"
     * temporary local variable will be set.
     *
     * @param eventTimeStamp
     */
    private void handleSessionStart(final Date eventTimeStamp) {
        log.debug(logTag + " Handling SESSION_START.");

        // create the new session and add it to the list of created sessions
        sessionBeingProcessed = new TempSession();
        // The session is added to the list at once, so it is kept even if no SESSION_END follows.
        producedSessions.add(sessionBeingProcessed);

        // set the start time of this session.
        sessionBeingProcessed.setStartTime(eventTimeStamp);
    }

    private void handleTransactionStart(final Date eventTimeStamp) {
        log.debug(logTag + " Handling SESSION_START_TRANSACTION.");

        // a transaction on another day closes the current session and starts a new one
        if (!isProcessedSessionOnSameDay(eventTimeStamp)) {
            handleSessionEnd(eventTimeStamp);
            handleSessionStart(eventTimeStamp);

        }
        sessionBeingProcessed.setTransactionStartTime(eventTimeStamp);
    }

    private void handleWrapupStart(final Date eventTimeStamp) {
        log.debug(logTag + " Handling SESSION_WRAPUP.");
        // Overwrites any earlier value, so only the latest wrap-up start before a transaction end
        // is counted.
        sessionBeingProcessed.setWrapupStartTime(eventTimeStamp);
    }

    private void handleTransactionEnd(final Date eventTimeStamp) {
        log.debug(logTag + " Handling SESSION_END_TRANSACTION.");

        // Time is added, not set, so several transactions in one session add up. With no recorded
        // transaction start, diffSeconds returns 0 and only the visit count grows. Example: start
        // 10:00:00, wrap-up 10:04:00 and end 10:05:30 add 330 transaction seconds and 90 wrap-up
        // seconds.
        sessionBeingProcessed.setTransactionTime(sessionBeingProcessed.getTransactionTime()
                + DimUtils.diffSeconds(sessionBeingProcessed.getTransactionStartTime(), eventTimeStamp));

        if (sessionBeingProcessed.getWrapupStartTime() != null) {
            sessionBeingProcessed.setWrapupTime(sessionBeingProcessed.getWrapupTime()
                    + DimUtils.diffSeconds(sessionBeingProcessed.getWrapupStartTime(), eventTimeStamp));
        }
        sessionBeingProcessed.setVisitsServed(sessionBeingProcessed.getVisitsServed() + 1);

        // reset the start times for transaction and wrapup
        sessionBeingProcessed.setTransactionStartTime(null);
        sessionBeingProcessed.setWrapupStartTime(null);
    }

    private void handleSessionEnd(final Date eventTimeStamp) {
        log.debug(logTag + " Handling SESSION_END.");

        // Sets rather than adds, so a repeated end overwrites the length. The session stays
        // current, so events after it still update it.
        sessionBeingProcessed.setSessionTime(DimUtils.diffSeconds(sessionBeingProcessed.getStartTime(), eventTimeStamp));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public getters & setters
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the sessions produced from the last set of events passed into
     * the temp session calculator for processing. The content of the list might be
     * modified between invokes.
     *
     * @return list of sessions
     */
    public List<TempSession> getProducedSessions() {
        // Returns the internal list itself, which the next processEvents call clears and refills;
        // callers that keep results must copy them.
        return producedSessions;
    }

    private boolean isProcessedSessionOnSameDay(final Date timeStamp) {
        // Compares calendar days as yyyy-MM-dd strings in the JVM default time zone, so the time
        // of day is ignored.
        return produceDateKey(sessionBeingProcessed.getStartTime()).equals(produceDateKey(timeStamp));
    }

    private String produceDateKey(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
