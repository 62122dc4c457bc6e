package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * Customers are addressed by Long id; createCustomer returns the created customer with its id
 * filled in. findCustomers filters on query parameters from uriInfo, while searchCustomers takes
 * one criteria string.
 */
public interface CustomerConnector {
	/**
	 * Create a new customer.
	 * 
	 * @param customer customer to create
	 * @return created customer with populated id
	 * @throws QException
	 */
	public GenericCustomer createCustomer(GenericCustomer customer) throws QException;

	/**
	 * Update customer with given id.
	 * 
	 * @param id customer id
	 * @param customer customer object to use for update
	 * @throws QException
	 */
	public void updateCustomer(Long id, GenericCustomer customer) throws QException;
	
	/**
	 * Delete customer with the given id.
	 * 
	 * @param id customer id
	 * @throws QException
	 */
	public void deleteCustomer(Long id) throws QException;

	/**
	 * Get the customer with the given id.
	 * 
	 * @param id customer id
	 * @return customer
	 * @throws QException
	 */
	public GenericCustomer getCustomer(Long id) throws QException;

	/**
	 * Find customers by using search criteria and filter parameters.
	 * 
	 * @param uriInfo with query parameters
	 * @return customers by the given parameters
	 * @throws QException
	 */
	public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException;

	/**
	 * Search for customers.
	 * 
	 * @param searchCriteria criteria to use for search
	 * @return customers
	 * @throws QException
	 */
	public List<GenericCustomer> searchCustomers(String searchCriteria) throws QException;
}
