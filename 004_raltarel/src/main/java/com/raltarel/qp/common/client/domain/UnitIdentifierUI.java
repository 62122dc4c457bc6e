/*
 * Describes one unit for the GWT client by id, name, logicId, label and description.
 * IsSerializable lets GWT RPC carry it, and the implicit no-argument constructor serves
 * deserialization.
 */
package com.raltarel.qp.common.client.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UnitIdentifierUI implements IsSerializable {

    private Integer id;
    private String name;
    /**
     * Kept apart from id; this class does not relate the two.
     */
    private Integer logicId;
    private String label;
    private String description;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
