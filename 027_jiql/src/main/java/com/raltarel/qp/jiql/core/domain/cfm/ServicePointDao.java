/*
 * Declares the persistence operations for service point entities on top of the generic Dao
 * contract: branch-scoped listing, filtering and deletion, single lookups by a Long service point
 * id in a tiny or full form, lookups by branch together with orig id and logic id, and translation
 * of orig ids into ids. Every operation can fail with QException.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface ServicePointDao extends Dao<ServicePointJpa> {

	List<ServicePointJpa> getServicePoints(Integer branchId) throws QException;
	
	void deleteServicePoints(Integer branchId) throws QException;

	List<ServicePointJpa> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException;

	ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException;

	ServicePointJpa getServicePoint(Long servicePointId) throws QException;
	
	List<ServicePointJpa> findByBranchAndOrigId(Integer branchId, Integer origId) throws QException;

	ServicePointJpa findByBranchOrigIdAndLogicId(Integer branchId, Integer origId, Integer logicId) throws QException;

	List<Long> getServicePointsIds(List<Integer> servicePointsOrigIds, Integer branchId) throws QException;

	List<ServicePointJpa> getAllTinyServicePoints() throws QException;
}
