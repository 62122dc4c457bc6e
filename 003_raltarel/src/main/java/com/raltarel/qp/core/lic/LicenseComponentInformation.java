/*
 * Describes one licensed component: its id, name, permitted maximum number of usages, and a
 * current usage count that is set after construction.
 */
package com.raltarel.qp.core.lic;

public final class LicenseComponentInformation {
	private String id = "";
	private String name = "";
	private Integer maxUsages = 0;
	/**
	 * Stays -1 until setCurrentUsages is called, including after the three-argument constructor.
	 */
	private Integer currentUsages = -1;

	@SuppressWarnings("unused")
	public LicenseComponentInformation() {
	}

	public LicenseComponentInformation(String id, String name, Integer maxUsages) {
		this.id = id;
		this.name = name;
		this.maxUsages = maxUsages;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getMaxUsages() {
		return maxUsages;
	}

	public Integer getCurrentUsages() {
		return currentUsages;
	}

	public void setCurrentUsages(Integer currentUsages) {
		this.currentUsages = currentUsages;
	}

}
