package com.raltarel.qp.api.customer;

import java.io.Serializable;

public class Customer implements Serializable {

    private static final long serialVersionUID = 1L;

    public Customer() {
    }
}
