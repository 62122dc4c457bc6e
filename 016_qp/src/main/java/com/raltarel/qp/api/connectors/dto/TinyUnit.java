/*
 * Lightweight unit status record with a Long id, a separate String unitId, a UnitType, an on-line
 * flag and an error code, filled through setters for JAXB or Java serialization.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.UnitType;
import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * A second identifier, held as text beside the numeric id. Nothing in this class keeps the two
     * in step.
     */
    private String unitId;
    private UnitType unitType;
    private Boolean onLine;
    private Integer errorCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public Boolean getOnLine() {
        return onLine;
    }

    public void setOnLine(Boolean onLine) {
        this.onLine = onLine;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
