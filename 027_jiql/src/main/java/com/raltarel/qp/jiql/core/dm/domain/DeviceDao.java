package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.Dao;

import java.util.List;

/**
 * Data access object definition for the {@link DeviceJpa} entity.
 *
 */
public interface DeviceDao extends Dao<DeviceJpa> {

	/**
	 * Gets the device IDs for devices of type deviceTypeId
	 * 
	 * @param branchId
	 * @param deviceTypeId
	 * @return the device IDs
	 */
	List<Long> getDeviceIdsForDeviceType(Integer branchId, Integer deviceTypeId);

}
