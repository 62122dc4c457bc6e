/*
 * Lightweight branch reference carrying only an id and a name, serializable through JAXB or Java
 * serialization.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;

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

    /**
     * Equal only to another TinyBranch with the same id; names are ignored. Two instances whose
     * ids are both null also count as equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TinyBranch && java.util.Objects.equals(id, ((TinyBranch) other).id);
    }

    /**
     * Built from the id alone so that it matches equals. Changing the id of an instance already
     * held in a hash set, or used as a map key, leaves it unreachable there.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
