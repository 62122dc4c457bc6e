/*
 * Serializable id and name pair with value equality; equals and hashCode compare the same two
 * fields and both accept null in either, so equal objects share a hash code and the type works as
 * a map key or set element.
 */
package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An id and a name; two instances are equal when both match.
 */
public class IdAndNameUI implements IsSerializable {

    private Integer id;
    private String name;

    public IdAndNameUI() {
    }

    public IdAndNameUI(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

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

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and admits subclasses.
        if (!(obj instanceof IdAndNameUI)) {
            return false;
        }
        IdAndNameUI other = (IdAndNameUI) obj;
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Example: id 2 and name null give 2 * 31 + 0 = 62.
        return (id == null ? 0 : id.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }
}
