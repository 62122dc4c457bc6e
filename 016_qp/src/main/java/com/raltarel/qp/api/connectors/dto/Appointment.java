/*
 * REST form of an appointment that adds to BasicAppointment only a copy constructor and the XML
 * root annotation.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An appointment as the REST interfaces return it.
 */
@XmlRootElement
public class Appointment extends BasicAppointment {

    private static final long serialVersionUID = 1L;

    public Appointment() {
    }

    /**
     * Copies every field of the given appointment; the lists and properties are copied, not shared.
     */
    public Appointment(BasicAppointment basicAppointment) {
        setId(basicAppointment.getId());
        setExternalId(basicAppointment.getExternalId());
        setBranchId(basicAppointment.getBranchId());
        setResourceId(basicAppointment.getResourceId());
        setResourceName(basicAppointment.getResourceName());
        setResourceGroupId(basicAppointment.getResourceGroupId());
        setResourceGroupName(basicAppointment.getResourceGroupName());
        // addAll fills this object's own collections, so later changes to the source's lists don't
        // reach the copy, although the elements themselves are the same objects.
        getServices().addAll(basicAppointment.getServices());
        getCustomers().addAll(basicAppointment.getCustomers());
        setStartTime(basicAppointment.getStartTime());
        setEndTime(basicAppointment.getEndTime());
        setUpdateTime(basicAppointment.getUpdateTime());
        setStatus(basicAppointment.getStatus());
        setUserName(basicAppointment.getUserName());
        getProperties().putAll(basicAppointment.getProperties());
    }
}
