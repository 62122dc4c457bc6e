/*
 * Serializable JAXB root element with three fields. By default JAXB names the root element after
 * the class with a lowercase first letter, so renaming the class changes the XML.
 */
package com.raltarel.qp.mobile.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service as the mobile API shows it: no internal information.
 */
@XmlRootElement
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String externalDescription;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }
}
