/*
 * Builds a service point profile unit name from a branch origin id and a name and passes it to the
 * inherited getOrCreateTypeName, after the injected DAO has been handed to the base class through
 * setDAO.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimServicePointProfileUnitNameDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePointProfileUnitName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimServicePointProfileUnitNameRepository extends
		BaseProfileUnitNameRepository<DimServicePointProfileUnitName, DimServicePointProfileUnitNameDAO> {

	@Autowired
	public void setDimServicePointTypeNameDAO(DimServicePointProfileUnitNameDAO dimServicePointTypeNameDAO) {
		setDAO(dimServicePointTypeNameDAO);
	}


	/**
	 * Only branch origin id and name are set on the new object; any other field stays at its
	 * default when passed on.
	 */
	public DimServicePointProfileUnitName getOrCreateTypeName(Long branchOriginId, String typeName) {
		DimServicePointProfileUnitName dimServicePointTypeName = new DimServicePointProfileUnitName();
		dimServicePointTypeName.setBranchOriginId(branchOriginId);
		dimServicePointTypeName.setName(typeName);
		return getOrCreateTypeName(dimServicePointTypeName);
	}
}
