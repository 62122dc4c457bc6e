/*
 * Lookups and branch-wide deletion for MarkJpa, reporting failures as QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface MarkDao extends Dao<MarkJpa> {
    List<MarkJpa> findByName(String name) throws QException;
    List<MarkJpa> findByMarkType(Integer markTypeId) throws QException;
    List<MarkJpa> getMarksByIds(List<Integer> markIdList) throws QException;
    /**
     * Single mark identified by its type's origId and its code.
     */
    MarkJpa getByTypeAndCode(Integer markTypeOrigId, Integer code) throws QException;
    void deleteByBranch(Integer branchId) throws QException;
}
