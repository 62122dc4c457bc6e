package com.raltarel.qp.init.domain;

import com.raltarel.qp.exception.QException;

/**
 * Creates data at initialization of QPCore.
 * 
 */
public interface DataMaker {
    
    /**
     * Called at initialization; failures are reported as QException.
     */
    public void makeInitData() throws QException;

}
