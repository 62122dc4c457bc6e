/*
 * A stateless EJB that adds device conversion to the inherited XML-to-DTO mappings, copying each
 * device's type and name into a new DTO in list order.
 */
package com.raltarel.qp.core.domain.util;

import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.core.xml.template.DeviceXml;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;

/**
 * Util class to create Data Transfer Objects from XML objects
 */
@Stateless
public class XmlToDtoUtil extends BaseXmlToDtoUtil{
    
    /**
     * xmlDevices must be non-null, since it is iterated without a check; an empty list gives an
     * empty result.
     */
    public List<DeviceDTO> createDevices(List<DeviceXml> xmlDevices, String methodName) {
        List<DeviceDTO> dtoDevices = new ArrayList<DeviceDTO>();
        for (DeviceXml xmlDevice : xmlDevices) {
            DeviceDTO dtoDevice = createDeviceDTO(xmlDevice);
            dtoDevices.add(dtoDevice);
        }
        return dtoDevices;
    }
    
    private DeviceDTO createDeviceDTO(DeviceXml xmlDevice) {
        DeviceDTO dtoDevice = new DeviceDTO();
        dtoDevice.setDeviceType(xmlDevice.getType());
        dtoDevice.setName(xmlDevice.getName());
        return dtoDevice;
    }

}
