/*
 * Persists service point to presentation point links and deletes them by branch.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

public interface ServicePointToPresentationPointDao extends Dao<ServicePointToPresentationPointJpa>
{
    public void deleteByBranchId(Integer branchId) throws QException;
}
