/*
 * Passes one reply from the thread that publishes it to the thread waiting in call, with a
 * timeout. call marks the observer as waiting, wakes any update that is already blocked, and waits
 * up to timeout milliseconds on objMutex. update blocks until that flag is set, then stores the
 * reply and wakes the caller. Because update waits for call, a reply published before call starts
 * is held rather than lost. call returns null if the wait ends before update has stored a result.
 */
package com.raltarel.qp.core.resolver;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseObserver implements Callable<Serializable>, Observer {

    private static final Logger log = LoggerFactory.getLogger(ResponseObserver.class);    

    private Serializable result;
    private final Object objMutex = new Object();
    /**
     * Milliseconds passed to Object.wait, with a default of 30 seconds. A value of 0 makes call
     * wait without limit.
     */
    private Long timeout = 30000L;
    /**
     * Only call sets this. update loops on it, so it cannot store a result and notify before
     * anyone is waiting.
     */
    protected boolean waitingForResponse = false;

    public ResponseObserver() {
    }

    public ResponseObserver(Long timeout) {
        this.timeout = timeout;        
    }

    @Override
    public Serializable call() throws Exception {
        synchronized (objMutex) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("call thread : {} ", Thread.currentThread().getId() + " instance id: " + this.hashCode());
                }
                waitingForResponse = true;
                // Wakes an update blocked on the flag. The wait that follows releases objMutex so
                // that update can go on.
                objMutex.notifyAll();  
                objMutex.wait(timeout);
            } catch (InterruptedException e) {
                log.debug("call thread : {} interrupted. Message: {}", Thread.currentThread().getId() + " instance id: " + this.hashCode(), e.getMessage());
            }
            return result;
        }        
    }

    @Override
    public void update(Observable o, Object arg) {
        synchronized (objMutex) {
            try {
                // If call never runs, this wait has no timeout, and the publishing thread stays
                // blocked until it is interrupted.
                while(!waitingForResponse) {
                    objMutex.wait();
                }                    
            } catch (InterruptedException e) {
                // After an interrupt, the result is still stored below even if call is not
                // waiting.
                log.debug("update thread : {} interrupted. Message: {}", Thread.currentThread().getId() + " instance id: " + this.hashCode(), e.getMessage());
            }
            if (log.isDebugEnabled()) {
                log.debug("update thread : {} ", Thread.currentThread().getId() + " instance id: " + this.hashCode());
            }
            result = (Serializable) arg;
            objMutex.notifyAll();
        }
    }
}
