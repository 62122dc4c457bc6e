/*
 * Local EJB view for looking up and maintaining device types. A lookup by id returns the entity
 * itself. A lookup by name and the full list return SimpleDeviceTypeDTO copies instead.
 */
package com.raltarel.qp.core.device;

import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

/**
 * Reads and maintains the device types of the system.
 */
@Local
public interface DeviceTypeManager {

    /**
     * The device type with the id, or null.
     */
    DeviceTypeJpa getDeviceType(Integer id) throws QException;

    /**
     * The device type with the name, or null.
     */
    SimpleDeviceTypeDTO getDeviceTypeByName(String name) throws QException;

    /**
     * One DTO per stored device type.
     */
    List<SimpleDeviceTypeDTO> getDeviceTypesAsDto() throws QException;

    /**
     * Stores a new device type under the next free id.
     */
    DeviceTypeJpa create(String name, Map<String, Object> parameters) throws QException;

    /**
     * Returns whatever the store's update returns, which callers should use in place of the
     * argument.
     */
    DeviceTypeJpa update(DeviceTypeJpa deviceType) throws QException;

    void deleteDeviceType(Integer id) throws QException;
}
