/*
 * Contract for reading, searching, creating and updating appointment customers, converting between
 * stored CustomerJpa entities and GenericCustomer DTOs. The find and identify calls take their
 * criteria from the matrix parameters of a request URI.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

public interface AppointmentCustomerManager {

    public GenericCustomer getCustomer(Long id) throws QException;

    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException;

    public void deleteCustomersNotLinkedToAppointment() throws QException;

    public List<GenericCustomer> identifyCustomers(UriInfo uriInfo) throws QException;

    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException;

    public List<GenericCustomer> searchCustomers(String searchText) throws QException;

    public void updateCustomer(GenericCustomer gCustomer) throws QException;

    /**
     * Returns the stored entity for the customer's id, creating and persisting one from the DTO
     * when none exists.
     */
    public CustomerJpa getCustomer(GenericCustomer customer) throws QException;

}
