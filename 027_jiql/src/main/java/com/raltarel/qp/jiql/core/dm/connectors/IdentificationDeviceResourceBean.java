/*
 * Serves identification devices by forwarding customer operations. Validation goes to
 * CustomerManager, while creating, reading, searching, updating and deleting customers go to
 * CustomerServiceTransformer. Both collaborators are set through plain setters and must be in
 * place before the methods that use them are called. Results and exceptions from the delegates are
 * returned to the caller as they are.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.IdentificationDeviceResource;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CustomerManager;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

public class IdentificationDeviceResourceBean extends AbstractDeviceResource implements IdentificationDeviceResource {

    CustomerServiceTransformer customerServiceTransformer;
    CustomerManager customerManager;

    public void setCustomerServiceTransformer(CustomerServiceTransformer customerServiceTransformer) {
        this.customerServiceTransformer = customerServiceTransformer;
    }

    public void setCustomerManager(CustomerManager customerManager) {
        this.customerManager = customerManager;
    }

    public String validateCustomer(GenericCustomer customer, String validationType) throws QException {
        return customerManager.validateCustomer(customer, validationType);
    }

    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        return customerServiceTransformer.createCustomer(customer);
    }

    /**
     * Widens the Integer id to Long and calls the Long overload; a null id throws
     * NullPointerException while it is being unboxed.
     */
    @Deprecated
    public GenericCustomer getCustomer(Integer customerId) throws QException {
        return this.getCustomer(Long.valueOf(customerId));
    }

    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerServiceTransformer.getCustomer(customerId);
    }

    /**
     * The whole UriInfo is passed on, so the transformer decides which parts of the request select
     * customers.
     */
    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {
        return customerServiceTransformer.findCustomers(uriInfo);
    }

    /**
     * Both lists go to the transformer as given, with no check here on their sizes or contents.
     */
    public List<GenericCustomer> findCustomers(ArrayList<String> fields, ArrayList<String> searchValues) throws QException {
        return customerServiceTransformer.findCustomers(fields, searchValues);
    }

    /**
     * Uses the same Integer-to-Long widening as getCustomer; the deprecated Integer overloads all
     * route through their Long versions.
     */
    @Deprecated
    public void updateCustomer(Integer customerId, GenericCustomer customer) throws QException {
        this.updateCustomer(Long.valueOf(customerId), customer);
    }

    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        customerServiceTransformer.updateCustomer(customerId, customer);
    }

    @Deprecated
    public void deleteCustomer(Integer customerId) throws QException {
        this.deleteCustomer(Long.valueOf(customerId));
    }

    public void deleteCustomer(Long customerId) throws QException {
        customerServiceTransformer.deleteCustomer(customerId);
    }
}
