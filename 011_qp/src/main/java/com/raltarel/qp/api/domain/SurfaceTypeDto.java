package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;

import java.io.Serializable;
import java.util.Set;

public class SurfaceTypeDto implements Serializable {

	/**
	 * Keep this value fixed; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4719601227987184254L;

	private Long id;

	private Boolean multiPage;

	/**
	 * SurfaceComponentTemplateDto overrides neither equals nor hashCode, so set membership is
	 * decided by object identity.
	 */
	private Set<SurfaceComponentTemplateDto> allowedComponents;

	private SurfaceGroup allowedSurfaceGroup;

	/**
	 * Also carried by TinySurfaceType, which pairs it with the id only.
	 */
	private Integer allowedDevice;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the allowedSurfaceGroup
	 */
	public SurfaceGroup getAllowedSurfaceGroup() {
		return allowedSurfaceGroup;
	}

	/**
	 * @param allowedSurfaceGroup
	 *            the allowedSurfaceGroup to set
	 */
	public void setAllowedSurfaceGroup(SurfaceGroup allowedSurfaceGroup) {
		this.allowedSurfaceGroup = allowedSurfaceGroup;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the multiPage
	 */
	public Boolean getMultiPage() {
		return multiPage;
	}

	/**
	 * @param multiPage
	 *            the multiPage to set
	 */
	public void setMultiPage(Boolean multiPage) {
		this.multiPage = multiPage;
	}

	/**
	 * @return the allowedComponents
	 */
	public Set<SurfaceComponentTemplateDto> getAllowedComponents() {
		return allowedComponents;
	}

	/**
	 * @param allowedComponents
	 *            the allowedComponents to set
	 */
	public void setAllowedComponents(Set<SurfaceComponentTemplateDto> allowedComponents) {
		this.allowedComponents = allowedComponents;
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
