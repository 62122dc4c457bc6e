/*
 * Carries an audited entity's id and class name as two text properties, both null until set, with
 * no behaviour beyond its accessors.
 */
package com.raltarel.qp.core.aaa.audit.api;

/**
 * The audited entity: its id and its class name.
 */
public class EventEntity {
    private String entityId;
    private String entityName;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
