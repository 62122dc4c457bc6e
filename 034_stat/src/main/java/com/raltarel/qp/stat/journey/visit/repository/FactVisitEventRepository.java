/*
 * Looks up the end event of one visit transaction in a branch by delegating directly to the DAO.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.FactVisitEventDAO;
import com.raltarel.qp.stat.journey.visit.dto.FactVisitEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactVisitEventRepository {

	/**
	 * Spring injects the DAO into this field; the class holds no other state.
	 */
	@Autowired
	private FactVisitEventDAO factVisitEventDAO;
	
	public FactVisitEvent getEndEventForTransaction(Integer branchOriginId, Long visitTransactionId) {
		return factVisitEventDAO.getEndEventForTransaction(branchOriginId, visitTransactionId);
	}

}
