package com.raltarel.qp.stat.shared.repository;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Abstract class with useful methods
 */
public abstract class DimRepositoryBase{
    
    protected Timestamp getCurrentTime(){
        return new Timestamp(new Date().getTime());
    }
    
    /**
     * Compare to values and see if the have changed = this needs a persist
     * updation
     */
    protected boolean valueHasChanged(Object persistedValue, Object changedValue) {
        // Null-safe comparison: two nulls count as unchanged, a single null counts as changed.
        // Otherwise the persisted value's equals decides, e.g. "a" vs "a" is unchanged.
        if (persistedValue == null && changedValue == null) {
            return false;
        } else if (persistedValue == null && changedValue != null) {
            return true;
        } else if (persistedValue != null && changedValue == null) {
            return true;
        }
        
        if (!persistedValue.equals(changedValue)) {
            return true;
        }
        return false;
    }
    
}
