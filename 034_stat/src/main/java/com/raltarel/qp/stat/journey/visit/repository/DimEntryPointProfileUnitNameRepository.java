package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimEntryPointProfileUnitNameDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimEntryPointProfileUnitName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimEntryPointProfileUnitNameRepository extends BaseProfileUnitNameRepository<DimEntryPointProfileUnitName, DimEntryPointProfileUnitNameDAO> {

	/**
	 * Setter injection hands the DAO to the base class, which needs it before any DB lookup.
	 */
	@Autowired
	public void setDimEntryPointTypeNameDAO(final DimEntryPointProfileUnitNameDAO dimEntryPointTypeNameDAO) {
		super.setDAO(dimEntryPointTypeNameDAO);
	}
	
	/**
	 * Insert the provided dim profile unit type in DB if not exists
	 * Lookup for profile unit type based on branch and name
	 * If found a profile unit type with the same name and the same branch, do nothing otherwise create a new one
	 * @param branchOriginId the origin id of the branch
	 * @param typeName the name of the profile unit type to match or create
	 */
	public DimEntryPointProfileUnitName getOrCreateTypeName(Long branchOriginId, String typeName) {
		// Only branch origin id and name are set, the two fields the base uses as its lookup key;
		// when nothing matches, this object is what gets inserted.
		final DimEntryPointProfileUnitName dimEntryPointTypeName = new DimEntryPointProfileUnitName();
		dimEntryPointTypeName.setBranchOriginId(branchOriginId);
		dimEntryPointTypeName.setName(typeName);
		return super.getOrCreateTypeName(dimEntryPointTypeName);
	}

}
