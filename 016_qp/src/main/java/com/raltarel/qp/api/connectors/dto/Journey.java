/*
 * Describes a journey by id and name, plus a workstation message text, as a JAXB root element and
 * Serializable bean; all three fields are stored as given and start null.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Journey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String workstationMessage;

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

    public String getWorkstationMessage() {
        return workstationMessage;
    }

    public void setWorkstationMessage(String workstationMessage) {
        this.workstationMessage = workstationMessage;
    }
}
