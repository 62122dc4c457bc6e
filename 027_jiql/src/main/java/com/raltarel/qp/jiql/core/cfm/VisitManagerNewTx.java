/*
 * Declares one operation that deletes a branch's orphaned visit events and returns the remaining
 * ones.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;

import java.util.List;

public interface VisitManagerNewTx {

	List<VisitEventJpa> deleteCorruptAndFetchCorrectEvents(Integer branchId) throws QException;

}
