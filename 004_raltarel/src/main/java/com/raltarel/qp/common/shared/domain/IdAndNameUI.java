package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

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
}
