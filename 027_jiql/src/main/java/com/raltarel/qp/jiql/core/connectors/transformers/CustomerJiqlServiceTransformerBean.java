/*
 * Implements the customer service transformer by handing each call and its arguments, unchanged,
 * to the injected CustomerManager and returning its result. No checks or conversions happen here,
 * so validation and errors come from CustomerManager. The manager must be set through
 * setCustomerManager before any delegating call, since none of these calls checks it for null.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.CustomerManager;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

public class CustomerJiqlServiceTransformerBean implements CustomerServiceTransformer
{

    /**
     * Package-private and set through setCustomerManager.
     */
    CustomerManager customerManager;

    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException
    {
        return customerManager.createCustomer(customer);
    }

    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException
    {
        return customerManager.getCustomer(customerId);
    }

    @Override
    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException
    {
        return customerManager.findCustomers(uriInfo);
    }

    @Override
    public List<GenericCustomer> findCustomers(ArrayList<String> fields, ArrayList<String> searchValues)
            throws QException
    {
        return customerManager.findCustomers(fields, searchValues);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException
    {
        return customerManager.searchCustomers(searchText);
    }

    @Override
    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException
    {
        customerManager.updateCustomer(customerId, customer);
    }

    @Override
    public void deleteCustomer(Long customerId) throws QException
    {
        customerManager.deleteCustomer(customerId);
    }

    public void setCustomerManager(CustomerManager customerManager)
    {
        this.customerManager = customerManager;
    }

    /**
     * identifyCustomers has two forms, one taking the request's UriInfo and one taking field and
     * value lists. Both are delegated as they are.
     */
    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException
    {
        return customerManager.identifyCustomers(info);
    }

    public List<GenericCustomer> identifyCustomers(ArrayList<String> fieldList, ArrayList<String> valueList)
            throws QException
    {
        return customerManager.identifyCustomers(fieldList, valueList);
    }

    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException
    {
        throw new QException(QExceptionCode.E1010, new String[] { "This method isn't implemented." });
    }
}
