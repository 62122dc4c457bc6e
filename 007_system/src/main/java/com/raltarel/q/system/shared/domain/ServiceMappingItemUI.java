/*
 * Forms a tree. Each item has a type and a list of child items of the same class, so delivered
 * services and outcomes can nest. Nothing here limits which type may hold which, or how deep the
 * tree goes. A walk over a mapping must recurse through getChildren.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * An entry of a service's mapping graph: a delivered service with its outcomes, or an outcome of the service itself.
 */
public class ServiceMappingItemUI implements IsSerializable {

    private Integer id;
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private Type type;
    /**
     * Starts empty, so a leaf returns an empty list, not null, unless setChildren stores null.
     */
    private List<ServiceMappingItemUI> children = new ArrayList<ServiceMappingItemUI>();

    public enum Type implements IsSerializable {
        DELIVERED_SERVICE, OUTCOME;
    }

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object. type stays null until setType
     * is called.
     */
    public ServiceMappingItemUI() {
    }

    public ServiceMappingItemUI(Type type) {
        this.type = type;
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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<ServiceMappingItemUI> getChildren() {
        return children;
    }

    public void setChildren(List<ServiceMappingItemUI> children) {
        this.children = children;
    }
}
