package com.raltarel.qp.calendar.controller;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Customer;

import java.util.List;

/**
 * Identity is settled by public ID first, then by a configured mapping field. The single-customer
 * call may create a customer, while the list call fails as a whole instead of returning a partial
 * list.
 */
public interface CustomerResolver {

    /**
     * Takes a customer object and tries to identify the customer, by public ID if one is set, otherwise by the
     * configured mapping field. <br/>
     * If more than one customer is identified, the first one is chosen; if none is identified, a new customer is created.
     *
     * @param customerWithoutId
     * @return An existing or previously non-existent customer
     * @throws CalException
     */
    Customer identifyAndAssociateCustomer(Customer customerWithoutId) throws CalException;

    /**
     * Takes a list of customer objects and tries to identify each of the customers. <br/>
     * If not every customer could be identified, an exception is thrown.
     *
     * @param customersWithoutId
     * @return the identified customers
     * @throws CalException
     */
    List<Customer> identifyAndAssociateCustomers(List<Customer> customersWithoutId) throws CalException;

    /**
     * Incoming and Pre-existing customer values are merged together
     *
     * @param updatedCustomer
     *            - incoming, updated customer, values will be copied over to <code>targetCustomer</code>
     * @param targetCustomer
     *            - existing target customer, will be mutated with values from <code>updatedCustomer</code>
     */
    void merge(Customer updatedCustomer, Customer targetCustomer);

}
