/*
 * Name lookup and branch-wide deletion for MarkTypeJpa rows.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface MarkTypeDao extends Dao<MarkTypeJpa> {
    List<MarkTypeJpa> findByName(String name) throws QException;
    void deleteByBranch(Integer branchId) throws QException;
}
