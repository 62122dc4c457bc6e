/*
 * Exposes device type lookup, listing, creation, update and deletion as JAX-RS Responses, each a
 * thin step over the injected DeviceTypeManager. Lookup and update turn a null entity into a 404
 * with a plain text body. Creation first rejects a DTO that already carries an id. Other outcomes
 * are 200 with the entity, the DTO list or an empty body, and QExceptions from the manager
 * propagate.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.device.DeviceTypeManager;
import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(DeviceTypeAdministrationService.class)
public class DeviceTypeAdministrationServiceBean implements DeviceTypeAdministrationService {

    private static final Logger log = LoggerFactory.getLogger(DeviceTypeAdministrationServiceBean.class);

    /**
     * Container-injected; every operation in this bean goes through this one manager.
     */
    @EJB
    DeviceTypeManager deviceTypeManager;

    @Override
    public Response getDeviceType(Integer id) throws QException {
        DeviceTypeJpa jpa = deviceTypeManager.getDeviceType(id);
        if (jpa == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("No DeviceType found for ID " + id).build();
        }
        return Response.ok(jpa).build();
    }

    @Override
    public Response deleteDeviceType(Integer id) throws QException {
        // No existence check is made here: the 200 with an empty body is returned whenever the
        // manager call returns without throwing.
        deviceTypeManager.deleteDeviceType(id);
        return Response.ok().build();
    }

    @Override
    public Response getDeviceTypes() throws QException {
        List<SimpleDeviceTypeDTO> deviceTypes = deviceTypeManager.getDeviceTypesAsDto();
        return Response.ok(deviceTypes).build();
    }

    @Override
    public Response createDeviceType(SimpleDeviceTypeDTO deviceType) throws QException {
        validateNoId(deviceType);
        // Only name and parameters are taken from the DTO, which is why validateNoId must run
        // first to keep a client-supplied id out.
        DeviceTypeJpa deviceTypeJpa = deviceTypeManager.create(deviceType.getName(),
                deviceType.getParameters());
        return Response.ok(deviceTypeJpa).build();
    }

    @Override
    public Response updateDeviceType(Integer id, SimpleDeviceTypeDTO deviceType) throws QException {
        DeviceTypeJpa dbDeviceType = deviceTypeManager.getDeviceType(id);
        if (dbDeviceType == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("No DeviceType found for ID " + id).build();
        }
        // Only the parameter map is copied onto the loaded entity; a name sent in the request body
        // is ignored, so this call cannot rename a device type.
        dbDeviceType.setParameterMap(deviceType.getParameters());
        return Response.ok(deviceTypeManager.update(dbDeviceType)).build();
    }

    private void validateNoId(SimpleDeviceTypeDTO deviceType) throws QException {
        // A null id passes; any non-null id aborts creation with E5500 before the manager is
        // called.
        if (deviceType.getId() != null) {
            throw new QException(QExceptionCode.E5500);
        }
    }
}
