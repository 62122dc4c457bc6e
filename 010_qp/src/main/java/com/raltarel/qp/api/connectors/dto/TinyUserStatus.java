/*
 * Holds a compact snapshot of a user's status in a branch: user id and name, service point,
 * session, current and original work profile ids, plus a map of session parameters. Instances are
 * built empty or through the full constructor, then adjusted by setters. The clone method produces
 * a copy whose map can be changed without touching the source.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyUserStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer branchId;
    private Integer userId;
    private String userName;
    private Long servicePointId;
    private Long sessionId;
    private Integer workProfileId;
    private Integer workProfileOrigId;
    private Map<String, Object> sessionParameters;

    /**
     * JAXB binding needs a no-argument constructor, and clone also starts from one to get an
     * instance with empty fields.
     */
    public TinyUserStatus(){

    }

    /**
     * Argument order differs from field order: sessionId comes second, between branchId and
     * userId. Session parameters are not set here and stay null.
     */
    public TinyUserStatus(Integer branchId, Long sessionId, Integer userId, String userName, Long servicePointId, Integer workProfileId, Integer workProfileOrigId){
        this.branchId = branchId;
        this.userId = userId;
        this.userName = userName;
        this.servicePointId = servicePointId;
        this.workProfileId = workProfileId;
        this.sessionId = sessionId;
        this.workProfileOrigId = workProfileOrigId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getServicePointId() {
        return servicePointId;
    }

    public void setServicePointId(Long servicePointId) {
        this.servicePointId = servicePointId;
    }

    public Integer getWorkProfileId() {
        return workProfileId;
    }

    public void setWorkProfileId(Integer workProfileId) {
        this.workProfileId = workProfileId;
    }

    public Map<String, Object> getSessionParameters() {
        return sessionParameters;
    }

    public void setSessionParameters(Map<String, Object> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

    public Integer getWorkProfileOrigId() {
        return workProfileOrigId;
    }

    public void setWorkProfileOrigId(Integer workProfileOrigId) {
        this.workProfileOrigId = workProfileOrigId;
    }
    
    @Override
    public TinyUserStatus clone() {
        // Builds the copy field by field on a fresh instance; the boxed ids and the user name are
        // immutable, so sharing them is enough.
        TinyUserStatus ret = new TinyUserStatus();
        ret.branchId = branchId;
        ret.userId = userId;
        ret.userName = userName;
        ret.servicePointId = servicePointId;
        ret.workProfileId = workProfileId;
        ret.sessionId = sessionId;
        ret.workProfileOrigId = workProfileOrigId;
        // Only the map itself is copied into a new HashMap; its values are shared with the source.
        // A null or empty map leaves the copy's map null, so an empty map in the source reads as
        // null in the clone.
        if (sessionParameters != null && !sessionParameters.isEmpty()) {
            Map<String, Object> clonedMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : sessionParameters.entrySet()) {
                clonedMap.put(entry.getKey(), entry.getValue());
            }
            ret.sessionParameters = clonedMap;
        }
        return ret;
    }
}
