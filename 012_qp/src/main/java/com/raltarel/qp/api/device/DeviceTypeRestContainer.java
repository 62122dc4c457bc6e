/*
 * Immutable holder that ties a device code to the class, base path and method name used to list
 * that type's REST resources. The values are stored as given, without checks.
 */
package com.raltarel.qp.api.device;

/**
 * Where the REST resources of a device type are listed: the service interface, its base path and
 * the method that lists them by device type.
 */
public class DeviceTypeRestContainer {

	/**
	 * An Integer, so a missing code stays null rather than 0.
	 */
	private final Integer deviceCode;
	private final String basePath;
	private final String methodName;
	private final Class<?> clazz;

	public DeviceTypeRestContainer(Integer deviceCode, String basePath, String methodName, Class<?> clazz) {
		this.deviceCode = deviceCode;
		this.basePath = basePath;
		this.methodName = methodName;
		this.clazz = clazz;
	}

	public Integer getDeviceCode() {
		return deviceCode;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?> getClazz() {
		return clazz;
	}
}
