package com.raltarel.qp.notification.integration.sms.domain;

/**
 * A central role (sys_roles).
 */
public class Role {

    private Long id;
    private String name;

    public Role(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "(" + id + ":" + name + ")";
    }
}
