/*
 * Contract for device type storage: look one up by name and work out the next free numeric id.
 */
package com.raltarel.qp.core.unit.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

public interface DeviceTypeDao extends Dao<DeviceTypeJpa> {
	DeviceTypeJpa findByName(String deviceTypeName) throws QException;

	Integer findNextAvailableId() throws QException;
}
