/*
 * Declares storage for staff events: lookups by session, by session and event name, by unit and by
 * branch, a lookup of one event per branch and unit, and bulk deletion by session or by branch.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface StaffEventDao extends Dao<StaffEventJpa> {

	StaffEventJpa findBySessionAndEvent(Long sessionId, String eventName) throws QException;

	List<StaffEventJpa> findBySession(Long sessionId) throws QException;

	void deleteBySessionId(Long sessionId) throws QException;

	void deleteByBranch(Integer branchId) throws QException;

	StaffEventJpa findLastSetWorkProfileEvent(int branchId, long unitId) throws QException;

	List<StaffEventJpa> findByUnit(Long unitId, String eventName);

	List<StaffEventJpa> findByUnit(Long unitId);

	List<StaffEventJpa> findByBranch(Integer branchId);

}
