/*
 * Abstracts how a walk-direct session gets its visit: either by creating and queuing a new one or
 * by loading an existing one, plus any events made along the way.
 */
package com.raltarel.qp.jiql.core.cfm.walkdirect;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

public interface VisitFactory {
	VisitEventJpa[] getInitialEvents();
    VisitJpa getVisit(SessionJpa session, ServicePointJpa servicePoint, Integer branchId, EventTime initialTime) throws QException;
}
