/*
 * Field and value pair carried in a UnitParameterUI's filters list over GWT RPC.
 */
package com.raltarel.qp.common.client.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UnitParamFilterUI implements IsSerializable {

    private String field;
    private String value;

    /**
     * Kept for GWT RPC, which builds instances through a no-argument constructor.
     */
    public UnitParamFilterUI() {
    }

    public UnitParamFilterUI(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
