package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * <p>
 * Customer management interface for managing Customers. This interface includes methods for creating, modifying, deleting, retrieving and searching for
 * customers using the <code>GenericCustomer</code> representation.
 * </p>
 */
public interface CustomerManager {

    /**
     * Creates a new <code>GenericCustomer</code>.
     * 
     * @param c The generic customer to be created
     * @return The GenericCustomer that has been created
     */
    GenericCustomer createCustomer(GenericCustomer c) throws QException;

    /**
     * Get a specific <code>GenericCustomer</code> by it's id.
     * 
     * @param customerId The id of the generic customer to be retrieved
     * @return The corresponding GenericCustomer
     */
    GenericCustomer getCustomer(Long customerId) throws QException;

    /**
     * Searches for <code>GenericCustomer</code> according to the search criteria expressed in the URI.
     * 
     * @param info The url containing the search conditions
     * @return The generic customers according to the search conditions
     */
    List<GenericCustomer> findCustomers(UriInfo info) throws QException;

    /**
     * Searches for <code>GenericCustomer</code> according to the provided fields.
     * 
     * @param fields The name of the field to search
     * @param searchValues The values to search for
     * @return The customers found
     */
    List<GenericCustomer> findCustomers(ArrayList<String> fields, ArrayList<String> searchValues) throws QException;

    /**
     * <p>
     * Search for customers matching a searchText.
     * </p>
     * 
     * @param searchText the text to be used when searching
     * @return List of GenericCustomer like the specified text
     */
    List<GenericCustomer> searchCustomers(String searchText) throws QException;

    /**
     * Updates the information of a customer.
     * 
     * @param customerId The id of the customer to be modified
     * @param c The new customer representation
     * @throws QException In case of an error
     */
    void updateCustomer(Long customerId, GenericCustomer c) throws QException;

    /**
     * Deletes a customer.
     * 
     * @param customerId The id of the customer
     * @throws QException In case of an error
     */
    void deleteCustomer(Long customerId) throws QException;

    /**
     * Allows to validate a customer.
     * @param customer The customer to validate
     * @param validateCustomer The validation parameter
     * @throws QException If any error happen during validation
     */
    String validateCustomer(GenericCustomer customer, String validateCustomer) throws QException;

    /**
     * Retrieves a subset of the customers of the system matching the provided search values.
     * @param info The search conditions
     * @return A list of the customers matching the conditions
     * @throws QException In case of an error
     */
    List<GenericCustomer> identifyCustomers(UriInfo info) throws QException;

    /**
     * Retrieves a subset of the customers of the system according to the fields and valuesSearch provided.
     * 
     * @param fields The field according to the customer would need to matching the search values
     * @param searchValues The search values
     * @return The customers matching the search conditions
     * @throws QException In case of an error
     */
    List<GenericCustomer> identifyCustomers(ArrayList<String> fields, ArrayList<String> searchValues) throws QException;

}
