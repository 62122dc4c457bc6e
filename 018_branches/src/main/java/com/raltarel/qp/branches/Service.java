/*
 * Describes one service at a branch, with separate internal and external names and descriptions
 * and a target transaction time. It has plain get/set pairs only.
 */
package com.raltarel.qp.branches;

/**
 * A service offered at a branch, as served by BranchHierarchyServlet (POJO).
 */
public class Service {

    private Integer id;
    /**
     * internalName and externalName are independent; nothing here falls back from one to the other
     * when one is null.
     */
    private String internalName;
    private String externalName;
    private String internalDescription;
    private String externalDescription;
    /**
     * A primitive int, so an unset target reads 0; this class does not fix its unit.
     */
    private int targetTransactionTime;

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

    public int getTargetTransactionTime() {
        return targetTransactionTime;
    }

    public void setTargetTransactionTime(int targetTransactionTime) {
        this.targetTransactionTime = targetTransactionTime;
    }
}
