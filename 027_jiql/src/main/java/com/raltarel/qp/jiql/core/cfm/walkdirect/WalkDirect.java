/*
 * Entry points for serving a customer directly at a service point. Either start method returns a
 * session object. The caller drives it through callNext, end and compileResult in turn to call the
 * visit, finish it and collect the combined outcome.
 */
package com.raltarel.qp.jiql.core.cfm.walkdirect;

import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.util.EventTime;

public interface WalkDirect {
	interface WalkDirectSession {
		void callNext(EventTime eventTime) throws QException;
		void end(EventTime eventTime) throws QException;
		CfmResult compileResult() throws QException;
	}
	WalkDirectSession startWalkDirect(Integer branchId, Long servicePointId, VisitParameters visitData, EventTime initialTime) throws QException;
	WalkDirectSession startCherryPick(Integer branchId, Long servicePointId, Long visitId, EventTime initialTime) throws QException;	
}
