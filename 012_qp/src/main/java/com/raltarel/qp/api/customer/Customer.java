/*
 * Exposes only the customer's id to callers of the customer contract.
 */
package com.raltarel.qp.api.customer;

/**
 * A customer as the customer EJB contract (CustomerManager) passes it.
 */
public interface Customer {

    Long getId();
}
