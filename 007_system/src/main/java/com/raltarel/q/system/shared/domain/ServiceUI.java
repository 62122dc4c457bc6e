/*
 * Carries one service's editable fields over GWT RPC: separate internal and external names and
 * descriptions, a target serving time, a ticket template id, flags for mobile and booking, and the
 * top of its mapping tree. Only the internal name has validation constraints. The external name,
 * both descriptions and the other fields are stored as given.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.shared.domain.TimeUI;
import java.util.ArrayList;
import java.util.List;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A service as edited on the service screen, with its mapping of delivered services and outcomes.
 */
public class ServiceUI implements IsSerializable {

    private Integer id;
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String internalName;
    private String internalDescription;
    private String externalName;
    private String externalDescription;
    private TimeUI targetServingTime;
    /**
     * The ticket template is referenced by id only. Nothing here checks that the id exists.
     */
    private Integer ticketTemplateId;
    /**
     * mobileEnabled is a Boolean wrapper defaulting to false that a setter can turn to null.
     * bookingEnabled is a primitive that also starts false but can never be null.
     */
    private Boolean mobileEnabled = false;
    private boolean bookingEnabled;
    /**
     * Holds only the top-level mapping items. Nested entries hang off each item's children, so
     * reading the full mapping means recursing. The list starts empty, and setMapping stores the
     * caller's list itself.
     */
    private List<ServiceMappingItemUI> mapping = new ArrayList<ServiceMappingItemUI>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getInternalDescription() {
        return internalDescription;
    }

    public void setInternalDescription(String internalDescription) {
        this.internalDescription = internalDescription;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }

    public TimeUI getTargetServingTime() {
        return targetServingTime;
    }

    public void setTargetServingTime(TimeUI targetServingTime) {
        this.targetServingTime = targetServingTime;
    }

    public Integer getTicketTemplateId() {
        return ticketTemplateId;
    }

    public void setTicketTemplateId(Integer ticketTemplateId) {
        this.ticketTemplateId = ticketTemplateId;
    }

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    public boolean isBookingEnabled() {
        return bookingEnabled;
    }

    public void setBookingEnabled(boolean bookingEnabled) {
        this.bookingEnabled = bookingEnabled;
    }

    public List<ServiceMappingItemUI> getMapping() {
        return mapping;
    }

    public void setMapping(List<ServiceMappingItemUI> mapping) {
        this.mapping = mapping;
    }
}
