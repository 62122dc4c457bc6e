/*
 * Gathers what is known about a user's current situation: the branch and service point they are
 * at, with that point's state and device types; the user's own state; their work profile; and the
 * visit being served, with its state. All fields are set independently, and nothing here checks
 * that visit and visitState are both set or both null.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Branch and service point ids are boxed, so null means the value was not set.
     */
    private Integer branchId;
    private Integer servicePointId;
    private String servicePointName;
    private ServicePointState servicePointState;
    /**
     * The getter and setter share this array with callers, so changing its elements changes this
     * object.
     */
    private String[] servicePointDeviceTypes;
    private UserState userState;
    private Integer workProfileId;
    private String workProfileName;
    /**
     * Visit and VisitState are separate fields, and replacing one does not update the other.
     * Callers who need them to agree must set both.
     */
    private Visit visit;
    private VisitState visitState;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getServicePointId() {
        return servicePointId;
    }

    public void setServicePointId(Integer servicePointId) {
        this.servicePointId = servicePointId;
    }

    public String getServicePointName() {
        return servicePointName;
    }

    public void setServicePointName(String servicePointName) {
        this.servicePointName = servicePointName;
    }

    public ServicePointState getServicePointState() {
        return servicePointState;
    }

    public void setServicePointState(ServicePointState servicePointState) {
        this.servicePointState = servicePointState;
    }

    public String[] getServicePointDeviceTypes() {
        return servicePointDeviceTypes;
    }

    public void setServicePointDeviceTypes(String[] servicePointDeviceTypes) {
        this.servicePointDeviceTypes = servicePointDeviceTypes;
    }

    public UserState getUserState() {
        return userState;
    }

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    public Integer getWorkProfileId() {
        return workProfileId;
    }

    public void setWorkProfileId(Integer workProfileId) {
        this.workProfileId = workProfileId;
    }

    public String getWorkProfileName() {
        return workProfileName;
    }

    public void setWorkProfileName(String workProfileName) {
        this.workProfileName = workProfileName;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public VisitState getVisitState() {
        return visitState;
    }

    public void setVisitState(VisitState visitState) {
        this.visitState = visitState;
    }
}
