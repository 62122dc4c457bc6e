/*
 * Declares creating, reading, changing, deleting and searching GenericCustomer records, and every
 * method can throw QException. Customer ids are Long throughout.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * findCustomers and identifyCustomers are each overloaded: one form takes raw query parameters,
 * the other explicit field and value lists.
 */
public interface CustomerServiceTransformer {
    GenericCustomer createCustomer(GenericCustomer customer) throws QException;

    GenericCustomer getCustomer(Long customerId) throws QException;

    List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException;

    /**
     * Fetches several customers in one call from a list of ids.
     */
    List<GenericCustomer> fetchCustomers(List<Long> customerIds) throws QException;

    /**
     * Takes ArrayList rather than List, so a caller holding another List type must copy it first.
     */
    List<GenericCustomer> findCustomers(ArrayList<String> fieldList, ArrayList<String> valueList) throws QException;

    /**
     * Returns nothing, so the stored state must be read again with getCustomer.
     */
    void updateCustomer(Long id, GenericCustomer updatedEntity) throws QException;

    void deleteCustomer(Long customerId) throws QException;

    List<GenericCustomer> identifyCustomers(UriInfo uriInfo) throws QException;

    List<GenericCustomer> identifyCustomers(ArrayList<String> fieldList, ArrayList<String> valueList) throws QException;

    List<GenericCustomer> searchCustomers(String searchExpression) throws QException;
}
