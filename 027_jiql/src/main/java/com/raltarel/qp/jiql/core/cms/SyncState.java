/*
 * Three sync states: in progress, changed, or not changed.
 */
package com.raltarel.qp.jiql.core.cms;

public enum SyncState {
    SYNCING,
    CHANGED,
    NOT_CHANGED
    
}
