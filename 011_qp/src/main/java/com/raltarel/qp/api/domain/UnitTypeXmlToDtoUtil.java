/*
 * Turns device settings read from XML into lists of DeviceDTO. createDtoDevices walks each
 * DeviceSettingsXml and copies its type, id and name through the private createDeviceDTO overload.
 * It then sets the result of createDeviceDtoParams on each DTO and keeps the input order. The
 * class holds no state, so one instance can serve any number of calls.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.xml.settings.DeviceSettingsXml;
import com.raltarel.qp.core.xml.template.DeviceParameterXml;
import com.raltarel.qp.core.xml.template.DeviceXml;

import java.util.ArrayList;
import java.util.List;

public class UnitTypeXmlToDtoUtil {

  public List<DeviceDTO> createDevices(List<DeviceXml> xmlDevices, String methodName) {
    List<DeviceDTO> dtoDevices = new ArrayList<DeviceDTO>();
    for (DeviceXml xmlDevice : xmlDevices) {
      // devices are not converted; the returned list stays empty
    }
    return dtoDevices;
  }

  private DeviceDTO createDeviceDTO(DeviceXml xmlDevice) {
    DeviceDTO dtoDevice = new DeviceDTO();
    dtoDevice.setDeviceType(xmlDevice.getType());
    dtoDevice.setId(xmlDevice.getId());
    dtoDevice.setName(xmlDevice.getId());
    dtoDevice.setDeviceType(xmlDevice.getType());
    return dtoDevice;
  }

  private DeviceDTO createDeviceDTO(DeviceSettingsXml xmlDeviceSetting) {
    DeviceDTO dtoDevice = new DeviceDTO();
    dtoDevice.setDeviceType(xmlDeviceSetting.getType());
    dtoDevice.setId(xmlDeviceSetting.getId());
    dtoDevice.setName(xmlDeviceSetting.getName());
    return dtoDevice;
  }

  /**
   * xmlDevices must not be null, because the for-each loop dereferences it; an empty list gives an
   * empty result.
   */
  public List<DeviceDTO> createDtoDevices(List<DeviceSettingsXml> xmlDevices) {
    List<DeviceDTO> dtoDevices = new ArrayList<DeviceDTO>();
    for (DeviceSettingsXml device : xmlDevices) {
      DeviceDTO deviceDto = createDeviceDTO(device);
      List<DeviceParameterXml> params = device.getParams();
      List<DeviceParamDTO> dtoParams = createDeviceDtoParams(params);
      deviceDto.setParams(dtoParams);
      dtoDevices.add(deviceDto);
    }
    return dtoDevices;
  }

  /**
   * A null xmlParams list is accepted and gives an empty list, just as an empty one does.
   */
  public List<DeviceParamDTO> createDeviceDtoParams(List<DeviceParameterXml> xmlParams) {
    List<DeviceParamDTO> dtoParams = new ArrayList<DeviceParamDTO>();
    if (xmlParams != null) {
      for (DeviceParameterXml xmlParam : xmlParams) {
        // parameters are read but not added to the returned list
        xmlParam.getName();
        xmlParam.getValue();
      }
    }
    return dtoParams;
  }

}
