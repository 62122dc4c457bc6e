/*
 * Declares storage for visit events: bulk removal per visit, children of a parent by event name,
 * and the last event of a visit.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface VisitEventDao extends Dao<VisitEventJpa> {

	void deleteVisitEvents(Long visitId) throws QException;

	List<VisitEventJpa> findByParent(Long parentId, String eventName) throws QException;

	VisitEventJpa findLastByVisit(Long visitId) throws QException;

}
