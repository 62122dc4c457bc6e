/*
 * Implements that operation with two calls on the same VisitDao, delete first and fetch second, so
 * the returned list excludes the orphaned events. The container injects the DAO through the
 * setter, and that must happen before any call.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deletes visit events without visits on a branch and fetches the remaining visit events.
 */
public class VisitManagerNewTxBean implements VisitManagerNewTx {

	private VisitDao visitDao;

	@Autowired
	public void setVisitDao(VisitDao visitDao) {
		this.visitDao = visitDao;
	}

	@Override
	public List<VisitEventJpa> deleteCorruptAndFetchCorrectEvents(Integer branchId) throws QException {
		visitDao.deleteEventsWithoutVisitsByBranch(branchId);
		// Only a RuntimeException from the fetch is wrapped into a QException. One from the delete
		// propagates unwrapped.
		try {
			return visitDao.getVisitEvents(branchId);
		} catch (RuntimeException re) {
			throw QExceptionUtil.createQException(re);
		}
	}
}
