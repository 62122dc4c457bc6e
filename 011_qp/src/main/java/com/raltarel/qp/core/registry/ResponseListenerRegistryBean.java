/*
 * Pairs each outstanding web socket command token with an observable that delivers that command's
 * single reply. A caller registers an observer under the token id with addObserver before the
 * reply arrives. publishResult or publishException then notifies that observer once, detaches it
 * and drops the entry, so a token gets at most one delivery. A reply for a token id with no entry
 * is logged as too late and discarded. Each method that touches the map is synchronized, because
 * the map is a plain HashMap. Timeouts removed through removeObserverForTimeoutException also go
 * to FailedCommands, which logs a warning once enough consecutive sequence numbers have timed out.
 */
package com.raltarel.qp.core.registry;

import com.raltarel.qp.core.agent.CommandToken;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.resolver.ResponseObservable;
import com.raltarel.qp.core.util.ResultUtil;
import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseListenerRegistryBean {
    
    private static final Logger log = LoggerFactory.getLogger(ResponseListenerRegistryBean.class);

    /**
     * Maps token id to observable, with one entry per outstanding command. An entry is removed on
     * delivery, on removal, or by clear.
     */
    private Map<String, ResponseObservable> observers = new HashMap<>();

    /**
     * Only removals caused by timeouts reach this, and setFailedCommands can replace it.
     */
    private FailedCommands failedCommands = new FailedCommands();

    public ResponseListenerRegistryBean() {
        
    }
    
    public synchronized void publishResult(CommandToken commandToken, QPResult result) {
        String tokenId = commandToken.getTokenId();
        if (!observers.containsKey(tokenId)) {
            if (log.isWarnEnabled()) {
                log.warn("The result ["+result.toString() + "] of a web socket command " +
                        "for token id ["+tokenId+"] arrived too late.");
            }
            return;
        }

        QPResult processedResult;
        try {
            // If decoding fails, the error is logged and the raw result is delivered, so the
            // waiting observer still gets a reply.
            processedResult = (QPResult) ResultUtil.processIncomingResult(result);
        } catch (QException e) {
            log.error("Could not decode incoming result : {}", e.getMessage());
            processedResult = result;
        }

        if (log.isDebugEnabled()) {
            // Logs the raw result, not processedResult.
            log.debug("Publishing result for tokenID: [{}] result: {}", tokenId, result.toString());
        }

        // Observable.notifyObservers does nothing unless the changed flag is set, and
        // ResponseObservable makes setChanged public so it can be called here.
        observers.get(tokenId).setChanged();
        observers.get(tokenId).notifyObservers(processedResult);
        // Detaching the observers and removing the entry makes a second reply for the same token
        // count as too late.
        observers.get(tokenId).deleteObservers();
        observers.remove(tokenId);
    }
    
    public synchronized void publishException(CommandToken commandToken, QException ex) {
        String tokenId = commandToken.getTokenId();
        if (!observers.containsKey(tokenId)) {
            if (log.isWarnEnabled()) {
                log.warn("The exception ["+ex.getMessage()+"] of a web socket command " +
                        "for token id ["+tokenId+"] arrived too late.");
            }
            return;
        }
                        
        observers.get(tokenId).setChanged();
        // The observer receives the QException itself as its update argument, so it has to check
        // the type to tell a failure from a result.
        observers.get(tokenId).notifyObservers(ex);
        observers.get(tokenId).deleteObservers();
        observers.remove(tokenId);
    }

    public synchronized void addObserver(CommandToken commandToken, Observer observer) {
        if (commandToken == null || !commandToken.hasTokenId()) {
            throw new IllegalArgumentException("Supplied tokenId must not be null or empty");
        }
        String tokenId = commandToken.getTokenId();
        if (observers.containsKey(tokenId)) {
            // A second registration for a live token is refused. Replacing the entry would leave
            // the first observer without any notification.
            throw new IllegalStateException("Could not add Observer for tokenId [" + tokenId + "]."
                + " An Observer already exists in the registry for that token.");
        }
        ResponseObservable observable = new ResponseObservable();
        observable.addObserver(observer);
        observers.put(tokenId, observable);
        log.debug("Added Observer for tokenId: {}", tokenId);
    }

    public synchronized void removeObserver(CommandToken commandToken) {
        if (commandToken == null || !commandToken.hasTokenId()) {
            throw new IllegalArgumentException("Supplied token ID must not be null or empty");
        }
        String tokenId = commandToken.getTokenId();
        log.debug("Removing observer with token ID: [{}]", tokenId);
        // Removing an unknown id does nothing, and the removed observer is not notified.
        observers.remove(tokenId);        
    }

    /**
     * Call instead of plain {@link #removeObserver(com.raltarel.qp.core.agent.CommandToken)} when the
     * reason is timeout exception when waiting for result. Then this method also checks if there
     * are many timeouts in a row.
     */
    public synchronized void removeObserverForTimeoutException(CommandToken commandToken) {
        removeObserver(commandToken);
        // The consecutive-timeout check uses the sequence number, not the token id. For example,
        // timeouts for sequence numbers 101 through 120 make 20 in a row and trigger the warning.
        checkIfManyRemovedInARow(commandToken.getSequenceNumber());
    }

    /**
     * Keeps track of many removed commands in a row.
     */
    private void checkIfManyRemovedInARow(int commandNumber) {
        try {
            failedCommands.add(commandNumber);
        } catch (Throwable t) { // failures of this check must not affect the caller
            log.debug("Check for many removed commands in a row failed", t);
        }
    }
    
    public synchronized void clear() {
        observers.clear();
    }
    
    public synchronized int count() {
        return observers.size();
    }
    
    public synchronized void removeObservers(String commandTokenPrefix) {
        int i = 0;
        Iterator<Map.Entry<String, ResponseObservable>> observersIterator = observers.entrySet().iterator();
        while (observersIterator.hasNext()) {
            Map.Entry<String, ResponseObservable> next = observersIterator.next();
            // Matching uses plain startsWith, so an empty prefix removes every entry. Matched
            // observers are dropped without being notified.
            if (next.getKey().startsWith(commandTokenPrefix)) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling observers.remove during iteration would raise.
                observersIterator.remove();
                i++;
            }
        }
        log.debug("Removed {} registered observers starting with {}", i, commandTokenPrefix);
    }

    public void setFailedCommands(FailedCommands failedCommands) {
        this.failedCommands = failedCommands;
    }

    public FailedCommands getFailedCommands() {
        return failedCommands;
    }
}
