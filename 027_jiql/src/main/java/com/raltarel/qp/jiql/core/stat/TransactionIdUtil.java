package com.raltarel.qp.jiql.core.stat;

import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds ids as millis * 1000 + offset, with the offset in 0..999. Millis 5 and offset 42 give
 * 5042. Ids stay distinct only while fewer than 1000 are created in one millisecond, since the
 * static counter is shared by every instance.
 */
public class TransactionIdUtil {
    /**
     * The roll over threshold for the offset counter
     */
    private static final int rollOverThreshold = 1000;
    /**
     * The offset counter for transactionID
     */
    private static final AtomicInteger offsetCounter = new AtomicInteger(0);

    public long getNewTransactionId() {
        return getCurrentTimeMillis() * 1000 + getNextOffsetValue();
    }

    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
    
    protected int getNextOffsetValue() {
        // floorMod keeps the offset non-negative once the counter overflows
        int currentCount = offsetCounter.getAndIncrement();
        return floorMod(currentCount, rollOverThreshold);
    }
    
    /**
     * Same result as Math.floorMod for positive y. After overflow the counter reads -2147483648; %
     * 1000 gives -648, and adding 1000 gives 352.
     */
    protected int floorMod(int x, int y) {
        int r = x % y;
        if ((r < 0)) {
            r += y;
        }
        return r;
    }

    /**
     * Prepare transaction ids for the new service using the provided
     * visitEvent object. 
     * @param vEvent The visitEvent to use
     * @param vJpa The visitJpa that should be updated
     */
    public void prepareTransactionIdsForNewService(VisitEventJpa vEvent , VisitJpa vJpa) {
        // Keeps the event's visit and service ids and gives only the delivered service a fresh id.
        vJpa.setCurrentVisitTransactionId(vEvent.getVisitTransactionId());
        vJpa.setCurrentServiceTransactionId(vEvent.getServiceTransactionId());
        long transactionId = this.getNewTransactionId();
        vJpa.setCurrentDeliveredServiceTransactionId(transactionId);
    } 
    
    /**
     * Prepare transaction ids for the new visit transaction
     * @param visitJpa The visitJpa that should be updated
     */ 
    public void prepareTransactionIdsForNewVisitTransaction(VisitJpa visitJpa) {
        long transactionId = this.getNewTransactionId();
        visitJpa.setCurrentVisitTransactionId(transactionId);
    }
    
    /**
     * Prepare a new delivered service transaction id
     * @param visitJpa The visitJpa that should be updated
     */ 
    public void prepareTransactionIdsForNewDeliveredService(VisitJpa visitJpa) {
        long transactionId = this.getNewTransactionId();
        visitJpa.setCurrentDeliveredServiceTransactionId(transactionId);
    }
    
    /**
     * Create new transaction ids for the provided visitJpa
     * @param visitJpa The visitJpa that should be updated
     */ 
    public void createNewTransactionIds(VisitJpa visitJpa) {
        // The three fields receive the same single id.
        long transactionId = this.getNewTransactionId();
        
        visitJpa.setCurrentVisitTransactionId(transactionId);
        visitJpa.setCurrentServiceTransactionId(transactionId);
        visitJpa.setCurrentDeliveredServiceTransactionId(transactionId);
    }
    
    /**
     * Set the offset counter
     * @param counterValue The value to set the offset to
     */
    protected static void setOffsetCounter(int counterValue) {
        TransactionIdUtil.offsetCounter.set(counterValue);
    }

    protected static int getRollOverThreshold() {
        return rollOverThreshold;
    }
}
