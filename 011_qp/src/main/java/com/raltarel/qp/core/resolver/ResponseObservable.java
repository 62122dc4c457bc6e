/*
 * Makes Observable.setChanged public so the registry can flag a pending notification.
 */
package com.raltarel.qp.core.resolver;

import java.util.Observable;

public class ResponseObservable extends Observable {
    
    @Override
    public void setChanged() {
        super.setChanged();
    }
}
