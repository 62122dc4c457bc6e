package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Lookups by origId return a list, since more than one group row may share the same origId.
 */
public interface ServiceGroupDao extends Dao<ServiceGroupJpa> {
	/**
	 * Find ServiceGroup by its original Id
	 */
	List<ServiceGroupJpa> findByOrigId(Integer origId) throws QException;
	
	
	/**
	 * Find the ids of all the service groups that are used by a branch.
	 */
	List<Integer> getAllUsedServiceGroupIds() throws QException;

}
