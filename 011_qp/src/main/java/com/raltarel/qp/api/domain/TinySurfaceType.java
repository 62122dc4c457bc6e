package com.raltarel.qp.api.domain;

/**
 * Lightweight pair of a surface type id and its allowedDevice; both are boxed and may be null.
 */
public class TinySurfaceType {
	private Long id;
	private Integer allowedDevice;

	public TinySurfaceType(Long id, Integer allowedDevice) {
		this.id = id;
		this.allowedDevice = allowedDevice;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the allowedDevice
	 */
	public Integer getAllowedDevice() {
		return allowedDevice;
	}

	/**
	 * @param allowedDevice
	 *            the allowedDevice to set
	 */
	public void setAllowedDevice(Integer allowedDevice) {
		this.allowedDevice = allowedDevice;
	}
}
