/*
 * Gives read access to a value's integer id, name, description and icon.
 */
package com.raltarel.qp.core.domain.vm;

public interface ScheduleValue {

	public Integer getId();

	public String getName();

	public String getDescription();

	public String getIcon();
	
}
