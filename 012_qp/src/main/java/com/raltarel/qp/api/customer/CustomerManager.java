package com.raltarel.qp.api.customer;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;

/**
 * Customer Manager - API to manage customer information.
 */
public interface CustomerManager {
    /**
     * Create a new customer
     * 
     * @param newCustomer
     *            _ the new customer which is to be registered
     * @return the newly created customer
     */
    GenericCustomer createCustomer(Customer newCustomer) throws QException;

    /**
     * Get customer by identity
     * 
     * @param customerId
     *            ? the customer identity
     * @return the customer info
     */
    @Deprecated
    GenericCustomer getCustomer(Integer customerId) throws QException;

    /**
     * Get customer by identity
     * 
     * @param customerId
     *            ? the customer identity
     * @return the customer info
     */
    GenericCustomer getCustomer(Long customerId) throws QException;

    /**
     * Find customers who have matching attributes
     * 
     * @param attributeName
     *            - the name attribute of the customer attribute being searched
     * @param attributeValue
     *            - the value of the customer attribute being searched
     * @return list of customers who have matching attributes
     */
    List<GenericCustomer> findCustomers(String attributeName, Serializable attributeValue) throws QException;

    /**
     * Find customers who have matching attributes
     * 
     * @param attributeName
     *            - array of names of the customer attributes being searched
     * @param attributeValue
     *            - array of values of the customer attributes being searched
     * @return list of customers who have matching attributes
     */
    List<GenericCustomer> findCustomers(String[] attributeName, Serializable[] attributeValue) throws QException;

    /**
     * Search customers who have matching attributes
     * 
     * @param searchText
     *            - the text being searched for
     * @param database
     *            - the name of the database in use
     * @return list of customers who have matching attributes
     */
    List<GenericCustomer> searchCustomers(String searchText, String database) throws QException;

    /**
     * Search customers who have matching attributes, ignoring the phone number
     * during search.
     * 
     * @param searchText
     *            - the text being searched for
     * @param database
     *            - the name of the database in use
     * @return list of customers who have matching attributes
     */
    List<GenericCustomer> searchCustomersIgnorePhoneNumber(String searchText, String database) throws QException;

    /**
     * Updates customer information
     * 
     * @param customerId
     *            ? the customer identity
     * @param customer
     *            the updated customer information
     */
    @Deprecated
    void updateCustomer(Integer customerId, Customer customer) throws QException;

    /**
     * Updates customer information
     * 
     * @param customerId
     *            ? the customer identity
     * @param customer
     *            the updated customer information
     */
    void updateCustomer(Long customerId, Customer customer) throws QException;

    /**
     * Delete customer by identity
     * 
     * @param customerId
     *            ? the customer identity
     */
    @Deprecated
    void deleteCustomer(Integer customerId) throws QException;

    /**
     * Delete customer by identity
     * 
     * @param customerId
     *            ? the customer identity
     */
    void deleteCustomer(Long customerId) throws QException;
    
    /**
     * customer identify
     * 
     * @param attributeNames
     *             the array of customer attribute names being searched
     * @param attributeValues
     *            the array of values of the customer attributes being searched
     * @return list of customers who have matching attributes
     */
    List<GenericCustomer> identifyCustomers(String[] attributeNames, String[] attributeValues) throws QException;

    /**
     * Fetch multiple customers by customer IDs
     * 
     * @param customerIds A list of customer IDs
     * @return List of customers from given customer IDs, may not contains an customer If ID not found 
     */
	List<GenericCustomer> fetchCustomers(List<Long> customerIds) throws QException;

}
