/*
 * Exposes one named value stored for one branch as a read-only view.
 */
package com.raltarel.qp.jiql.core.domain;

public interface BranchVariable {

    public Integer getBranchId();
    public String	getVariableName();
    public String	getVariableValue();

}
