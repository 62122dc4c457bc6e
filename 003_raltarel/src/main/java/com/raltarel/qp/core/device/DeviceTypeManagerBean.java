/*
 * Stateless bean that implements DeviceTypeManager by delegating to DeviceTypeDao. Reads by id,
 * updates and deletes pass straight through. Name lookups and the list are converted with toDto.
 * create takes its id from findNextAvailableId before storing, so the id is chosen here rather
 * than generated on insert. setDeviceTypeDao lets the DAO be set without the container.
 */
package com.raltarel.qp.core.device;

import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class DeviceTypeManagerBean implements DeviceTypeManager {

    @EJB
    private DeviceTypeDao deviceTypeDao;

    @Override
    public DeviceTypeJpa getDeviceType(Integer id) throws QException {
        return deviceTypeDao.findById(id);
    }

    @Override
    public SimpleDeviceTypeDTO getDeviceTypeByName(String name) throws QException {
        DeviceTypeJpa deviceType = deviceTypeDao.findByName(name);
        // A name with no match gives null rather than an empty DTO.
        return deviceType != null ? toDto(deviceType) : null;
    }

    @Override
    public List<SimpleDeviceTypeDTO> getDeviceTypesAsDto() throws QException {
        List<SimpleDeviceTypeDTO> dtos = new ArrayList<>();
        // An empty store yields an empty list, never null.
        for (DeviceTypeJpa deviceType : deviceTypeDao.getAll()) {
            dtos.add(toDto(deviceType));
        }
        return dtos;
    }

    @Override
    public DeviceTypeJpa create(String name, Map<String, Object> parameters) throws QException {
        DeviceTypeJpa deviceType = new DeviceTypeJpa(deviceTypeDao.findNextAvailableId(), name);
        // A null parameter map is replaced with an empty HashMap, so a new entity never holds null
        // parameters.
        deviceType.setParameterMap(parameters != null ? parameters : new HashMap<String, Object>());
        return deviceTypeDao.create(deviceType);
    }

    @Override
    public DeviceTypeJpa update(DeviceTypeJpa deviceType) throws QException {
        return deviceTypeDao.update(deviceType);
    }

    @Override
    public void deleteDeviceType(Integer id) throws QException {
        deviceTypeDao.deleteById(id);
    }

    public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
        this.deviceTypeDao = deviceTypeDao;
    }

    /**
     * Builds a fresh map by reading each named parameter through getParameter, so the DTO's map is
     * separate from the entity's. A type with no parameter names gets an empty map.
     */
    private SimpleDeviceTypeDTO toDto(DeviceTypeJpa deviceType) {
        Map<String, Object> parameters = new HashMap<>();
        for (String parameterName : deviceType.getParameterNames()) {
            parameters.put(parameterName, deviceType.getParameter(parameterName));
        }
        return new SimpleDeviceTypeDTO(deviceType.getId(), deviceType.getName(), parameters);
    }
}
