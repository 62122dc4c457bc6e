package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Data access for stored FaultJpa rows, adding a query for faults that have not yet been sent.
 */
public interface FaultDao extends Dao<FaultJpa> {


	/**
	 * Get all unsent fault events that meet the given severity condition
	 * 
	 * @param severityLevel
	 */
	List<FaultJpa> getAllUnsentFaults(Integer severityLevel) throws QException;
}
