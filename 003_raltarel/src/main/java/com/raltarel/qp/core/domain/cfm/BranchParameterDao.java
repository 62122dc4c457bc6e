/*
 * Local DAO contract for BranchParameterJpa, adding nothing to Dao.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public abstract interface BranchParameterDao
        extends Dao<BranchParameterJpa> {
}
