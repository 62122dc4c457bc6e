/*
 * Registers a Spring component that passes its constructor-injected staff session outcome DAO
 * straight to DoubleColumnRepository. It adds no fields or methods, so everything it does comes
 * from that base class and the DAO it is given.
 */
package com.raltarel.qp.stat.journey.staff.repository;

import com.raltarel.qp.stat.journey.staff.dao.DimStaffSessionOutcomeDAO;
import com.raltarel.qp.stat.journey.staff.dto.DimStaffSessionOutcome;
import com.raltarel.qp.stat.shared.repository.DoubleColumnRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimStaffSessionOutcomeRepository
	extends DoubleColumnRepository<DimStaffSessionOutcome, DimStaffSessionOutcomeDAO> {

	@Autowired
	public DimStaffSessionOutcomeRepository(DimStaffSessionOutcomeDAO dao) {
		super(dao);
	}
}
