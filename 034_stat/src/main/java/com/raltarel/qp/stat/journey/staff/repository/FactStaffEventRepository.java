/*
 * Exposes a single lookup for the end event of a staff transaction and hands it directly to the
 * field-injected FactStaffEventDAO.
 */
package com.raltarel.qp.stat.journey.staff.repository;

import com.raltarel.qp.stat.journey.staff.dao.FactStaffEventDAO;
import com.raltarel.qp.stat.journey.staff.dto.FactStaffEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactStaffEventRepository {

	@Autowired
	private FactStaffEventDAO factStaffEventDAO;
	
	/**
	 * Arguments pass through unchanged, with no checks or caching, so null input and missing rows
	 * behave as the DAO defines.
	 */
	public FactStaffEvent getEndEventForTransaction(Integer branchOriginId, Long staffTransactionId) {
		return factStaffEventDAO.getEndEventForTransaction(branchOriginId, staffTransactionId);
	}

}
