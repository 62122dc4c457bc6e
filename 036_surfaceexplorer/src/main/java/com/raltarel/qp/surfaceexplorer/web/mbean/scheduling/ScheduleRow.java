/*
 * groups the ScheduleItem cells shown for one service under a key whose type the caller chooses.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import java.io.Serializable;
import java.util.List;

/**
 * MappingKey is a type parameter, not a class, so the key can be of any type the caller picks.
 */
public class ScheduleRow<MappingKey> implements Serializable {
	
	private String serviceName;
	private MappingKey mappingKey;
	private List<ScheduleItem> items;

	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public MappingKey getMappingKey() {
		return mappingKey;
	}
	public void setMappingKey(MappingKey mappingKey) {
		this.mappingKey = mappingKey;
	}
	public List<ScheduleItem> getItems() {
		return items;
	}
	public void setItems(List<ScheduleItem> items) {
		this.items = items;
	}
 
}
