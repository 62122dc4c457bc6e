/*
 * Flattens a ServiceGroupJpa into an export object. It holds the branch-profile name, the internal
 * names of the group's services, its queuing type, a QueueJpaExport of the default queue and one
 * SegmentationRuleJpaExport per segmentation rule, each of which exports its own queue and
 * conditions. Every object-valued base accessor is overridden to return null or discard its
 * argument and is hidden from Jackson, so the JSON carries only names and nested exports. The
 * branch-profile and service names also have setters, so they can be filled on an instance built
 * with the no-argument constructor.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroupJpaExport extends ServiceGroupJpa {

	private String branchProfileName;
	/**
	 * Starts as an empty list so createServiceNameList can append without allocating;
	 * setServiceNames replaces it outright.
	 */
	private List<String> serviceNames = new ArrayList<>();
	private QueueJpaExport queueJpaExport;
	private List<SegmentationRuleJpaExport> segmentationRuleExportList;

	public ServiceGroupJpaExport() {
	}

	/**
	 * The branch profile, the service list and the default queue must all be non-null; only the
	 * segmentation list is null-checked.
	 */
	public ServiceGroupJpaExport(ServiceGroupJpa serviceGroup) {
		this.branchProfileName = serviceGroup.getBranchProfile().getName();
		createServiceNameList(serviceGroup.getServices());
		super.setQueuingType(serviceGroup.getQueuingType());
		this.queueJpaExport = new QueueJpaExport(serviceGroup.getDefaultQueue());
		createSegmentationRuleList(serviceGroup.getSegmentations());
	}

	/**
	 * Null input leaves segmentationRuleExportList null, whereas serviceNames stays an empty list
	 * when there are no services.
	 */
	private void createSegmentationRuleList(List<SegmentationRuleJpa> segmentationRuleList) {
		if (segmentationRuleList != null) {
			this.segmentationRuleExportList = new ArrayList<>();
			for (SegmentationRuleJpa segmentationRule : segmentationRuleList) {
				this.segmentationRuleExportList.add(new SegmentationRuleJpaExport(segmentationRule));
			}
		}
	}

	private void createServiceNameList(List<ServiceJpa> serviceList) {
		for (ServiceJpa service : serviceList) {
			this.serviceNames.add(service.getInternalName());
		}
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
	}

	@JsonIgnore
	@Override public BranchProfileJpa getBranchProfile() {
		return null;
	}

	@JsonIgnore
	@Override public void setBranchProfile(BranchProfileJpa branchProfile) {
	}

	public void setBranchProfileName(String branchProfileName) {
		this.branchProfileName = branchProfileName;
	}

	public String getBranchProfileName() {
		return branchProfileName;
	}

	@JsonIgnore
	@Override public List<ServiceJpa> getServices() {
		return null;
	}

	@JsonIgnore
	@Override public void setServices(List<ServiceJpa> services) {
	}

	public void setServiceNames(List<String> serviceNames) {
		this.serviceNames = serviceNames;
	}

	public List<String> getServiceNames() {
		return serviceNames;
	}

	@JsonIgnore
	@Override public QueueJpa getDefaultQueue() {
		return null;
	}

	@JsonIgnore
	@Override public void setDefaultQueue(QueueJpa defaultQueue) {
	}

	@JsonIgnore
	@Override public List<SegmentationRuleJpa> getSegmentations() {
		return null;
	}

	@JsonIgnore
	@Override public void setSegmentations(List<SegmentationRuleJpa> segmentations) {
	}

	public QueueJpaExport getQueueJpaExport() {
		return queueJpaExport;
	}

	public List<SegmentationRuleJpaExport> getSegmentationRuleExportList() {
		return segmentationRuleExportList;
	}
}
