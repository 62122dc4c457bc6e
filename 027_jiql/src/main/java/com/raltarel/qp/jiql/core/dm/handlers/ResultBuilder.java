/*
 * Builds the reply to a device controller's init request as nested insertion-ordered maps. The
 * reply holds the controller id under "did" and, under "cfg", the controller's configuration
 * parameters with the config version and a device list appended. Each device entry holds its type
 * id, its id and its own configuration map. The whole result is returned as a SIMPLE QPResult.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.core.common.QPResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultBuilder {

	public static final String DEVICES = "devices";

	public static final String CONFIG = "cfg";

	public static final String TYPE = "type";

	public static final String VERSION = "cfgVer";

	public static final Result buildInitResponse(Long deviceControllerId,
			Integer version, Configuration deviceControllerConfiguration,
			List<Device> devices) {
		// A LinkedHashMap keeps keys in insertion order, so "did" comes before "cfg" when
		// iterated.
		Map objectMap = new LinkedHashMap();
		objectMap.put("did", deviceControllerId);
		objectMap.put(CONFIG, getDeviceControllerConfiguration(deviceControllerId, version, devices,
				deviceControllerConfiguration));

		return new QPResult((Serializable) objectMap, ResultType.SIMPLE);
	}

	private static Object getDeviceControllerConfiguration(Long deviceControllerId, Integer version, List<Device> devices,
			Configuration deviceControllerConfiguration) {
		Map objectMap = getConfiguration(deviceControllerConfiguration);
		// Added after the configuration parameters, so a parameter that is also named "cfgVer" or
		// "devices" is replaced by these values.
		objectMap.put(ResultBuilder.VERSION, version);
		objectMap.put(ResultBuilder.DEVICES, getDevices(deviceControllerId, devices));
		return objectMap;
	}

	private static ArrayList getDevices(Long deviceControllerId, List<Device> devices) {
		// One map per device, in the given order, each keyed type, did and cfg in that order.
		ArrayList deviceList = new ArrayList(devices.size());

		for (Device d : devices) {
			Map deviceMap = new LinkedHashMap();
			deviceMap.put(TYPE, d.getDeviceType().getId());
			deviceMap.put("did", d.getId());
			deviceMap.put(CONFIG, getConfiguration(d.getConfiguration()));
			deviceList.add(deviceMap);
		}
		return deviceList;
	}

	public static final Map getConfiguration(Configuration configuration) {
		Map configMap = new LinkedHashMap();
		// Each parameter name maps to its current value, in the order getParameterNames returns
		// them; a null value is kept as a null entry.
		for (String parameterName : configuration.getParameterNames()) {
			configMap.put(parameterName, configuration.get(parameterName));
		}
		return configMap;
	}
}
