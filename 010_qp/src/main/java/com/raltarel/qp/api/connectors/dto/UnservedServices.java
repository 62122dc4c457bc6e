/*
 * Wraps a list of service ids as a JAXB root element. The list starts null and is stored and
 * returned by reference.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnservedServices implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> unservedServiceIds;

    public List<Long> getUnservedServiceIds() {
        return unservedServiceIds;
    }

    public void setUnservedServiceIds(List<Long> unservedServiceIds) {
        this.unservedServiceIds = unservedServiceIds;
    }

}
