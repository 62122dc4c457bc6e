/*
 * Maps a service row in cfm_services with its names, descriptions, target transaction time,
 * booking and mobile switches, a ticket template and two many-to-many lists, outcomes and
 * delivered services, each held in its own join table. The integer columns has_outcomes and
 * has_delivered_services mirror whether those lists hold entries: the list setters raise the
 * matching flag to 1, and the full constructor goes through those setters so the flags follow the
 * lists it receives. As in ServiceGroupJpa, the annotations on the getters select property access.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.jiql.core.ticket.TicketTemplateJpa;

import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Service
 */
@Entity
@Table(name = "cfm_services")
@Cacheable
public class ServiceJpa {
	
	private Integer id;
	
	/**
	 * Identifier from the source configuration; ServiceJpaDao combines it with a branch id to find
	 * one service, or looks it up alone to get every match.
	 */
	private Integer origId;
	
	private String internalName;
	
	private String externalName;
	
	private String internalDescription;
	
	private String externalDescription;
	
	private Integer targetTransactionTime;

	/**
	 * Flag holding 0 or 1, starting at 0 for a new service; setOutcomes may raise it to 1 but
	 * never lowers it.
	 */
	private Integer hasOutcomes = 0;
	
	private List<OutcomeJpa> outcomes;
	
	/**
	 * Same rule as hasOutcomes, driven by setDeliveredServices.
	 */
	private Integer hasDeliveredServices = 0;

	private List<DeliveredServiceJpa> deliveredServices;
	
	private TicketTemplateJpa ticketTemplate;

	/**
	 * Both switches start as false for a new instance; a loaded row overwrites them through the
	 * setters.
	 */
	private Boolean bookingEnabled = false;

	private Boolean mobileEnabled = false;
	
	public ServiceJpa() {
	}
	
	public ServiceJpa(Integer origId, String internalName, String externalName, List<OutcomeJpa> outcomes,
			List<DeliveredServiceJpa> deliveredServices, TicketTemplateJpa ticketTemplate) {
		this.origId = origId;
		this.internalName = internalName;
		this.externalName = externalName;
		this.setOutcomes(outcomes);
		this.setDeliveredServices(deliveredServices);
		this.ticketTemplate = ticketTemplate;
	}

	/**
	 * Draws ids from the 'services' row of id_gen, using the same table and generator name as
	 * ServiceGroupJpa but its own counter row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "services", allocationSize = 1)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}	
	
	@Column(name = "orig_id")
	public Integer getOrigId() {
		return origId;
	}

	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	@Column(name = "internal_name", nullable = false)
	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	@Column(name = "external_name")
	public String getExternalName() {
		return externalName;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}
	
	@Column(name = "internal_description")
	public String getInternalDescription() {
		return internalDescription;
	}

	public void setInternalDescription(String internalDescription) {
		this.internalDescription = internalDescription;
	}

	@Column(name = "external_description")
	public String getExternalDescription() {
		return externalDescription;
	}

	public void setExternalDescription(String externalDescription) {
		this.externalDescription = externalDescription;
	}

	@Column(name = "target_tx_time")
	public Integer getTargetTransactionTime() {
		return targetTransactionTime;
	}

	public void setTargetTransactionTime(Integer targetTransactionTime) {
		this.targetTransactionTime = targetTransactionTime;
	}
	
	@Column(name = "has_outcomes")
	public Integer getHasOutcomes() {
		return hasOutcomes;
	}

	public void setHasOutcomes(Integer hasOutcomes) {
		this.hasOutcomes = hasOutcomes;
	}
	
	@ManyToMany
    @JoinTable(name = "cfm_service_outcome", 
		joinColumns = @JoinColumn(name = "service_id", referencedColumnName = "id"), 
		inverseJoinColumns = @JoinColumn(name = "outcome_id", referencedColumnName = "id"))
	public List<OutcomeJpa> getOutcomes() {
		return outcomes;
	}

	/**
	 * Sets hasOutcomes to 1 for a non-empty list; a null or empty list leaves the flag as it was,
	 * so a service already at 1 stays at 1 after setOutcomes with an empty list.
	 */
	public void setOutcomes(List<OutcomeJpa> outcomes) {
		if (outcomes != null && outcomes.size() > 0) {
			hasOutcomes = 1;
		}
		this.outcomes = outcomes;
	}

	@Column(name = "has_delivered_services")
	public Integer getHasDeliveredServices() {
		return hasDeliveredServices;
	}

	/**
	 * Writing the flag directly does not touch deliveredServices, so the two can be set to
	 * disagree.
	 */
	public void setHasDeliveredServices(Integer hasDeliveredServices) {
		this.hasDeliveredServices = hasDeliveredServices;
	}

	@ManyToMany
    @JoinTable(name = "cfm_service_delivered_service", 
		joinColumns = @JoinColumn(name = "service_id", referencedColumnName = "id"), 
		inverseJoinColumns = @JoinColumn(name = "delivered_service_id", referencedColumnName = "id"))
	public List<DeliveredServiceJpa> getDeliveredServices() {
		return deliveredServices;
	}

	/**
	 * Same rule as setOutcomes: only a non-empty list changes the flag, and only to 1.
	 */
	public void setDeliveredServices(List<DeliveredServiceJpa> deliveredServices) {
		if (deliveredServices != null && deliveredServices.size() > 0) {
			hasDeliveredServices = 1;
		}		
		this.deliveredServices = deliveredServices;
	}

	@ManyToOne
	public TicketTemplateJpa getTicketTemplate() {
		return ticketTemplate;
	}

	public void setTicketTemplate(TicketTemplateJpa ticketTemplate) {
		this.ticketTemplate = ticketTemplate;
	}
	
	@Column(name = "booking_enabled")
	public Boolean getBookingEnabled() {
		return bookingEnabled;
	}

	public void setBookingEnabled(Boolean bookingEnabled) {
		this.bookingEnabled = bookingEnabled;
	}
	
	@Column(name = "mobile_enabled")
	public Boolean getMobileEnabled() {
		return mobileEnabled;
	}

	public void setMobileEnabled(Boolean mobileEnabled) {
		this.mobileEnabled = mobileEnabled;
	}
	
}
