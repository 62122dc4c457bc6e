/*
 * Maps one service definition to the service_definitions table through getter (property) access.
 * Ids come from a row in the id_gen table. Each service needs a ticket template. It owns its
 * delivered-service rows: saving or deleting the service carries through to them, and a row
 * dropped from the list is deleted. Outcome marks are linked through a join table that this side
 * writes. Equality and hashing use only the id, so two loaded copies of the same row compare
 * equal.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.se.SurfaceTicket;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "service_definitions")
public class ServiceJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String internalName;
    private String internalDescription;
    private String externalName;
    private String externalDescription;
    private Integer targetTransactionTime;
    private SurfaceTicket ticketTemplate;
    private List<DeliveredServiceJpa> deliveredServices;
    private List<MarkJpa> outcomes;
    private Boolean branchTransferable;
    /**
     * New instances start with mobile and booking turned off, while branchTransferable starts as
     * null until it is set.
     */
    private Boolean mobileEnabled = false;
    private Boolean bookingEnabled = false;

    public ServiceJpa() {
    }

    /**
     * With allocationSize 1, each new id reads and bumps id_val in the generator row by exactly
     * one, so there is no pre-reserved block of ids.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name",
            valueColumnName = "id_val", pkColumnValue = "servcies", allocationSize = 1)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The unique constraint is what lets getServiceByInternalName in ServiceJpaDao expect at most
     * one row.
     */
    @Column(name = "internal_name", nullable = false, unique = true)
    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    @Column(name = "internal_description")
    public String getInternalDescription() {
        return internalDescription;
    }

    public void setInternalDescription(String internalDescription) {
        this.internalDescription = internalDescription;
    }

    @Column(name = "external_name")
    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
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

    /**
     * optional = false makes the template mandatory, so persisting a service with a null template
     * is rejected by the provider.
     */
    @ManyToOne(optional = false)
    public SurfaceTicket getTicketTemplate() {
        return ticketTemplate;
    }

    public void setTicketTemplate(SurfaceTicket ticketTemplate) {
        this.ticketTemplate = ticketTemplate;
    }

    /**
     * The foreign key lives on DeliveredServiceJpa.service. Adding to this list without setting
     * that field on the child stores no link.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    public List<DeliveredServiceJpa> getDeliveredServices() {
        return deliveredServices;
    }

    public void setDeliveredServices(List<DeliveredServiceJpa> deliveredServices) {
        this.deliveredServices = deliveredServices;
    }

    /**
     * Only the join-table rows are managed here; MarkJpa entities are neither cascaded nor deleted
     * with the service.
     */
    @ManyToMany
    @JoinTable(name = "service_outcome_6_1", joinColumns = @JoinColumn(name = "service_id"),
            inverseJoinColumns = @JoinColumn(name = "outcome_id"))
    public List<MarkJpa> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<MarkJpa> outcomes) {
        this.outcomes = outcomes;
    }

    @Column(name = "branch_transfer")
    public Boolean isBranchTransferable() {
        return branchTransferable;
    }

    public void setBranchTransferable(Boolean branchTransferable) {
        this.branchTransferable = branchTransferable;
    }

    @Column(name = "mobile_enabled")
    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    @Column(name = "booking_enabled")
    public Boolean getBookingEnabled() {
        return bookingEnabled;
    }

    public void setBookingEnabled(Boolean bookingEnabled) {
        this.bookingEnabled = bookingEnabled;
    }

    /**
     * Equals method based only on the id field.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // An instance without an id, such as one not yet persisted, equals nothing, not even
        // itself; instanceof also lets subclasses of ServiceJpa match.
        if (obj instanceof ServiceJpa && getId() != null) {
            ServiceJpa other = (ServiceJpa) obj;
            isEqual = getId().equals(other.getId());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Unsaved instances hash to 0, so an instance's hash changes once the generator assigns
        // its id.
        return getId() != null ? getId().hashCode() : 0;
    }

}
