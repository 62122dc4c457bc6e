/*
 * DAO contract for BranchParameterValueJpa that inherits only the Dao operations.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;

public abstract interface BranchParameterValueDao
        extends Dao<BranchParameterValueJpa> {
}
