/*
 * Label and value pair forming one choice in a UnitParameterUI's options list, carried over GWT
 * RPC.
 */
package com.raltarel.qp.common.client.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UnitParamOptionUI implements IsSerializable {

    private String label;
    private String value;

    /**
     * Needed by GWT RPC to build the object before filling its fields.
     */
    public UnitParamOptionUI() {
    }

    public UnitParamOptionUI(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
