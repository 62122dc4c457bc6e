/*
 * Exports a ServiceJpa's names, descriptions, target transaction time and its branch-transfer,
 * mobile and booking flags. It replaces the ticket template with the template's name and the
 * outcome marks with their names. The id, ticket template, delivered services and outcomes still
 * delegate to the base class for Java callers, but @JsonIgnore keeps them out of the JSON, and the
 * constructor never sets them on this object.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.SurfaceTicket;

import java.util.ArrayList;
import java.util.List;

public class ServiceJpaExport extends ServiceJpa {

	private String surfaceName;
	private List<String> markNameList;

	public ServiceJpaExport() {
	}

	/**
	 * The source's ticket template must be non-null, since its name is read without a check; the
	 * outcomes list may be null.
	 */
	public ServiceJpaExport(ServiceJpa serviceJpa) {
		setInternalName(serviceJpa.getInternalName());
		setInternalDescription(serviceJpa.getInternalDescription());
		setExternalName(serviceJpa.getExternalName());
		setExternalDescription(serviceJpa.getExternalDescription());
		setTargetTransactionTime(serviceJpa.getTargetTransactionTime());
		setBranchTransferable(serviceJpa.isBranchTransferable());
		setMobileEnabled(serviceJpa.getMobileEnabled());
		setBookingEnabled(serviceJpa.getBookingEnabled());
		setSurfaceName(serviceJpa.getTicketTemplate().getName());
		createMarkNameList(serviceJpa.getOutcomes());
	}

	/**
	 * A null mark list leaves markNameList null; otherwise the names are added in list order,
	 * duplicates included.
	 */
	private void createMarkNameList(List<MarkJpa> markList) {
		if (markList != null) {
			this.markNameList = new ArrayList<>();
			for (MarkJpa mark : markList) {
				this.markNameList.add(mark.getName());
			}
		}
	}

	@JsonIgnore
	@Override public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	@Override public void setId(Integer id) {
		super.setId(id);
	}

	@JsonIgnore
	@Override public SurfaceTicket getTicketTemplate() {
		return super.getTicketTemplate();
	}

	public String getSurfaceName() {
		return surfaceName;
	}

	@JsonIgnore
	@Override public void setTicketTemplate(SurfaceTicket ticketTemplate) {
		super.setTicketTemplate(ticketTemplate);
	}

	/**
	 * Together with getSurfaceName, this carries the ticket template's name in the JSON in place
	 * of the SurfaceTicket object.
	 */
	public void setSurfaceName(String surfaceName) {
		this.surfaceName = surfaceName;
	}

	@JsonIgnore
	@Override public List<DeliveredServiceJpa> getDeliveredServices() {
		return super.getDeliveredServices();
	}

	@JsonIgnore
	@Override public void setDeliveredServices(List<DeliveredServiceJpa> deliveredServices) {
		super.setDeliveredServices(deliveredServices);
	}

	@JsonIgnore
	@Override public List<MarkJpa> getOutcomes() {
		return super.getOutcomes();
	}

	@JsonIgnore
	@Override public void setOutcomes(List<MarkJpa> outcomes) {
		super.setOutcomes(outcomes);
	}

	public List<String> getMarkNameList() {
		return markNameList;
	}

	public void setMarkNameList(List<String> markNameList) {
		this.markNameList = markNameList;
	}
}
