package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * The interface defining the DeviceTypeDao.
 * 
 */
public interface DeviceTypeDao extends Dao<DeviceTypeJpa> {

    /**
     * Get a specific DeviceType by name
     *
     * @param deviceTypeName the device type name
     * @return The device type
     * @throws QException
     */
    public DeviceType getDeviceType(String deviceTypeName) throws QException;

    /**
     * Create a new DeviceType
     *
     * @param deviceTypeName the name of the new type
     * @return the created device type
     * @throws QException
     */
    public DeviceType createNewDeviceType(String deviceTypeName) throws QException;

    /**
     * Get the next id for creating a new DeviceType.
     * 
     * @return the next device type id
     * @throws QException
     */
    public Integer getNextId() throws QException;
}
