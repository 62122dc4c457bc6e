/*
 * Holds one service's id, its internal and external names and descriptions, and a target
 * transaction time, as a mutable bean that is a JAXB root element and Java-serializable. Every
 * field is a boxed or reference type, so any field can be null when unset, and callers must check
 * before unboxing.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String internalName;
    private String externalName;
    private String internalDescription;
    private String externalDescription;
    /**
     * Boxed Integer, so unboxing a missing value to int throws NullPointerException. This class
     * does not fix the unit.
     */
    private Integer targetTransactionTime;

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

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getInternalDescription() {
        return internalDescription;
    }

    public void setInternalDescription(String internalDescription) {
        this.internalDescription = internalDescription;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }

    public Integer getTargetTransactionTime() {
        return targetTransactionTime;
    }

    public void setTargetTransactionTime(Integer targetTransactionTime) {
        this.targetTransactionTime = targetTransactionTime;
    }
}
