package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.BaseProfileUnitNameDAO;
import com.raltarel.qp.stat.journey.visit.dto.BaseProfileUnitName;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get-or-create repository for profile unit names, keyed by branch origin id and then by name in a
 * two-level cache.
 */
public abstract class BaseProfileUnitNameRepository<TypeNameClass extends BaseProfileUnitName, TypeNameDAO extends BaseProfileUnitNameDAO<TypeNameClass>>{

	/**
	 * This is not final and is set only through setDAO, so a cache miss before the DAO is set
	 * fails with a NullPointerException.
	 */
	private TypeNameDAO typeNameDAO;
	private final TwoLevelEntityCache<String, TypeNameClass> cache = new TwoLevelEntityCache<>();
	/**
	 * getClass names the logger after the concrete subclass, not after this base.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Sets the DAO, used by inheriting classes.
	 *
	 * @param baseTypeNameDAO
	 *            the DAO to set
	 */
	public void setDAO(TypeNameDAO baseTypeNameDAO) {
		this.typeNameDAO = baseTypeNameDAO;
	}

	/**
	 * Insert the provided profile unit type name in DB if not exists
	 * Lookup for profile unit type name based on branch and name
	 * If found a profile unit type name with the same name and the same branch, do nothing otherwise create a new one
	 * @param dimTypeName the profile unit type name to match or create
	 */
	protected TypeNameClass getOrCreateTypeName(TypeNameClass dimTypeName) {
		// The lookup always runs before the insert, and an insert happens only when neither the
		// cache nor the DB has this branch and name.
		final TypeNameClass persistedTypeName = getTypeName(dimTypeName);
		if (persistedTypeName != null) {
			return persistedTypeName;
		}

		return createTypeName(dimTypeName);
	}

	/**
	 * Insert the provided profile unit type in DB
	 * @param dimTypeName the profile unit type to insert
	 * @return the inserted profile unit type
	 */
	private TypeNameClass createTypeName(TypeNameClass dimTypeName) {
		final TypeNameClass typeName = typeNameDAO.insert(dimTypeName);
		cache.store(dimTypeName.getBranchOriginId(), dimTypeName.getName(), dimTypeName);
		return typeName;
	}

	/**
	 * Get the profile unit type name with provided branch and name attributes from cache or DB
	 * @param dimTypeName the profile unit type name
	 * @return the matched profile unit type name if exists otherwise null
	 */
	private TypeNameClass getTypeName(TypeNameClass dimTypeName) {
		final TypeNameClass cachedTypeName = cache.get(dimTypeName.getBranchOriginId(), dimTypeName.getName());
		if (cachedTypeName != null) {
			log.debug("Found cache entry for branchOriginId {} and name \"{}\".", dimTypeName.getBranchOriginId(),
					dimTypeName.getName());
			return cachedTypeName;
		}

		return loadDimServicePointTypeName(dimTypeName);
	}


	/**
	 * Find profile unit type by branch origin id and profile unit type name
	 * @param dimTypeName the profile unit type name
	 */
	private TypeNameClass loadDimServicePointTypeName(TypeNameClass dimTypeName) {
		return this.typeNameDAO.loadByBranchOriginIdAndTypeName(dimTypeName.getBranchOriginId(), dimTypeName.getName());
	}

	/**
	 * Evict all profile unit type names saved in cache for the specific branch origin id
	 * @param branchOriginId the origin id of the branch
	 */
	public void evictCache(Long branchOriginId) {
		// This clears only this branch's entries; other branches stay cached.
		cache.clear(branchOriginId);
	}

}
