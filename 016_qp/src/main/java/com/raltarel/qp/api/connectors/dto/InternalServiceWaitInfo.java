/*
 * Extends ServiceWaitInfo with one boxed Boolean, mobileEnabled, which is null until set, and
 * declares its own serialVersionUID for its own serialized form.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class InternalServiceWaitInfo extends ServiceWaitInfo {

    private static final long serialVersionUID = 1L;

    private Boolean mobileEnabled;

    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }
}
