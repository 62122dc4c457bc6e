/*
 * Carries a component name and its usage limit to the GWT client, with the limit kept as text.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A licensed component and its maximum number of usages (null when not limited).
 */
public class LicenseComponentUI implements IsSerializable {

    private String name;
    private String value;

    public LicenseComponentUI() {
    }

    public LicenseComponentUI(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Takes the limit as an Integer and stores its decimal text. For example, 25 becomes "25", and
     * null stays null, which reads as not limited.
     */
    public void setValue(Integer maxUsages) {
        this.value = maxUsages != null ? maxUsages.toString() : null;
    }
}
