/*
 * Contract for setting up, or replacing, the scheduled daily reset of a branch.
 */
package com.raltarel.qp.jiql.core.cm.reset;

import com.raltarel.qp.exception.QException;

public interface BranchResetManager {
    
    void schedule(Integer branchId) throws QException;
    
}
