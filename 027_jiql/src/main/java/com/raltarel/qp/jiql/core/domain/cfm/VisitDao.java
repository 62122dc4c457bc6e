/*
 * Declares storage for visits: lookups by ticket, appointment, id, branch or a matrix of string
 * lists per key, an update that returns a visit, listings of a branch's visit events, and
 * deletions by branch, including events that have no visit.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

public interface VisitDao extends Dao<VisitJpa> {

	void deleteByBranch(Integer branchId) throws QException;

	VisitJpa findByTicketId(String ticketId, Integer branchId) throws QException;

	List<VisitJpa> findByMatrix(Integer branchId, Map<String, List<String>> matrix) throws QException;

	VisitJpa update(VisitJpa visit) throws QException;

	List<VisitEventJpa> getVisitEventsByType(Integer branchId, String eventName) throws QException;

	List<VisitJpa> findByBranchId(Integer branchId) throws QException;

	List<VisitEventJpa> getVisitEvents(Integer branchId) throws QException;

	VisitJpa findById(Long id) throws QException;

	void deleteEventsWithoutVisitsByBranch(Integer branchId) throws QException;

	VisitJpa findByAppointmentId(Integer appointmentId, Integer branchId) throws QException;
}
