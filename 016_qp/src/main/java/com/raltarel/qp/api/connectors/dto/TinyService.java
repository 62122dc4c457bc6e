/*
 * Lightweight service reference with an id and only the internal name. Unlike Service, it carries
 * no external name, no descriptions and no target time.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyService implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String internalName;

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
}
