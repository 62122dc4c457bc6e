package com.raltarel.qp.core.registry;

import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Contains logic that warns (by logging) if WebSocket commands are failing (timing out) several
 * times after each other. 
 */
public class FailedCommands {
    
    public static final int MAX_SIZE_FOR_REMOVED_TOKENS = 100_000;
    
    public static final int RESPONSES_IN_A_ROW_BEFORE_WARNING = 20;
    
    /**
     * Highest window start for which start + 20 still fits in an int.
     */
    private static final int MAX_VALID_SEQUENCE_START = 2_147_483_647 - RESPONSES_IN_A_ROW_BEFORE_WARNING;

    private static final Logger log = LoggerFactory.getLogger(FailedCommands.class);

    private SortedSet<Integer> removedTokens = new TreeSet<>();

    /**
     * Records one timed-out command number. After a full run of 20 consecutive numbers it warns
     * once and forgets every recorded number, so the same run cannot warn again.
     */
    public void add(int commandNumber) {
        clearRemovedTokensIfRequired();
        removedTokens.add(commandNumber);
        if (isMaxFailedCommandsInARowReached(commandNumber)) {
            timeoutWarning();
            removedTokens.clear();
        }
    }

    protected void clear() {
        removedTokens.clear();
    }

    protected void timeoutWarning() {
        log.warn("Removed {} observers in a row. Try increasing central.websocket.timeoutMillis a bit in agent.conf if this happens on Agent. Try increasing Command timeout (milliseconds) a bit in System Administration if this happens on Central. But note that too many outstanding WebSocket commands can cause other errors.", RESPONSES_IN_A_ROW_BEFORE_WARNING);
    }

    protected void clearRemovedTokensIfRequired() {
        // Bounds memory: past 100,000 stored numbers everything is dropped, which also discards
        // any partial run.
        if (removedTokens.size() > MAX_SIZE_FOR_REMOVED_TOKENS) {
            removedTokens.clear();
        }
    }

    /**
     * True when some 20 consecutive numbers that include command are all recorded. Example:
     * command 50 checks windows [31,51) up to [50,70).
     */
    protected boolean isMaxFailedCommandsInARowReached(int command) {
        if (removedTokens.size() < RESPONSES_IN_A_ROW_BEFORE_WARNING) {
            // not enough "hits" to have a chance to find a sequence of all
            return false;
        }
        // check every window of consecutive command numbers that contains the given command
        for (int sequenceStart = command - RESPONSES_IN_A_ROW_BEFORE_WARNING + 1; sequenceStart <= command; sequenceStart++) {
            if (sequenceStart > MAX_VALID_SEQUENCE_START) {
                return false; // sequenceEnd would overflow
            }
            int sequenceEnd = sequenceStart + RESPONSES_IN_A_ROW_BEFORE_WARNING;
            // removed tokens in the range [sequenceStart, sequenceEnd)
            SortedSet<Integer> tokensInSequence = removedTokens.subSet(sequenceStart, sequenceEnd);
            if (tokensInSequence.size() == RESPONSES_IN_A_ROW_BEFORE_WARNING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole set; later checks rely on its subSet ranges.
     */
    protected void setRemovedTokens(SortedSet<Integer> removedTokens) {
        this.removedTokens = removedTokens;
    }
    
}
