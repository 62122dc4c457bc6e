/*
 * Resolves a CustomerManager through JNDI when the bean is created and then forwards every
 * customer operation to it. The JNDI name comes from the
 * "general.connector.customer.external.jndi.name" system parameter, and a built-in default name is
 * used when that value is absent or empty. The chosen name also sets the flag that tells callers
 * whether a custom connector is in use. Updates are written through the manager and then pushed to
 * remote agents through CustomerSynchronization. The Integer overloads widen the id and reuse the
 * Long paths.
 */
package com.raltarel.qp.customer.connector;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.customer.Customer;
import com.raltarel.qp.api.customer.CustomerManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.customer.sync.CustomerSynchronization;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Local
@Stateless
public class CustomerManagerConnectorBean implements CustomerManagerConnector {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Starts true and is cleared only once initialize has picked the default name. If reading the
     * system parameter throws, the flag stays true.
     */
    private boolean usesCustomConnector = true;

    @EJB
    CentralSystemManager centralSystemManager;
    /**
     * This field is not injected. It is set only by initialize from the JNDI lookup and stays null
     * if that lookup fails, so every forwarding method depends on the lookup having succeeded.
     */
    CustomerManager customerManager;

    @EJB
    CustomerSynchronization customerSynchronization;

    private InitialContext initialContext;

    @PostConstruct
    public void initialize() {
        try {
            String defaultJndiName = "java:global/customCustomerDb/customerdbintegration/CustomerCentralManagerBean!com.raltarel.qp.api.customer.CustomerManager";
            // A null or empty result falls back to the default name below.
            String externalDbJndiName = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("general.connector.customer.external.jndi.name");

            String jndiName;
            if(externalDbJndiName != null && !externalDbJndiName.isEmpty()) {
                jndiName = externalDbJndiName;
            } else {
                jndiName = defaultJndiName;
            }
            // The check compares the chosen name, so a configured value equal to the default
            // string also counts as not custom.
            if(jndiName.equals(defaultJndiName)) {
                usesCustomConnector = false;
            }
            Object o = getInitialContext().lookup(jndiName);
            // narrow casts the looked-up object to CustomerManager, which covers the case where
            // the lookup returns a remote stub.
            customerManager = (CustomerManager) PortableRemoteObject.narrow(o, CustomerManager.class);
        } catch (Exception e) {
        	// Every exception is caught so bean creation still completes. The failure is only
        	// logged.
        	log.error("Unable to lookup customer database integration: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isCustomConnectorUsed() {
        return usesCustomConnector;
    }

    @Override
    public GenericCustomer createCustomer(Customer customer) throws QException {
        return customerManager.createCustomer(customer);
    }

    /**
     * Widens the id to long for the manager's Long-keyed lookup. A null id throws
     * NullPointerException from longValue.
     */
    public GenericCustomer getCustomer(Integer customerId) throws QException {
        return customerManager.getCustomer(customerId.longValue());
    }
    
    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerManager.getCustomer(customerId);
    }

    @Override
    public List<GenericCustomer> findCustomers(String field, Serializable searchValue) throws QException {
        return customerManager.findCustomers(field, searchValue);
    }

    @Override
    public List<GenericCustomer> findCustomers(String[] fields, Serializable[] searchValues) throws QException {
        return customerManager.findCustomers(fields, searchValues);
    }

    @Override
    public List<GenericCustomer> identifyCustomers(String[] fields, String[] searchValues) throws QException {
        return customerManager.identifyCustomers(fields, searchValues);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText, String databaseVendor) throws QException {
        return customerManager.searchCustomers(searchText, databaseVendor);
    }

    @Override
    public List<GenericCustomer> searchCustomersIgnorePhoneNumber(String searchText, String databaseVendor) throws QException {
        return customerManager.searchCustomersIgnorePhoneNumber(searchText, databaseVendor);
    }

    @Deprecated
    public void updateCustomer(Integer customerId, Customer customer) throws QException {
        customerManager.updateCustomer(customerId.longValue(), customer);
        customerSynchronization.updateCustomersOnRemoteAgentsIfAgentHasLocalCopy(customerId.longValue(), customer);
    }

    @Override
    public void updateCustomer(Long customerId, Customer customer) throws QException {
        // The update is stored first and propagated second, so if the store throws, no remote
        // agent receives the change.
        customerManager.updateCustomer(customerId, customer);
        customerSynchronization.updateCustomersOnRemoteAgentsIfAgentHasLocalCopy(customerId, customer);
    }

    @Deprecated
    public void deleteCustomer(Integer customerId) throws QException {
        this.deleteCustomer(customerId.longValue());
    }
    
    /**
     * Unlike update, deletion is not passed to customerSynchronization.
     */
    @Override
    public void deleteCustomer(Long customerId) throws QException {
        customerManager.deleteCustomer(customerId);
    }

    /**
     * Returns a new context on every call unless one was supplied through setInitialContext. A new
     * context is not kept in the field.
     */
    private InitialContext getInitialContext() throws NamingException {
        if (this.initialContext == null) {
            return new InitialContext();
        }
        return this.initialContext;
    }

    protected void setInitialContext(InitialContext initialContext) {
        this.initialContext = initialContext;
    }

    public void setCentralSystemManager(CentralSystemManager centralSystemManager) {
        this.centralSystemManager = centralSystemManager;
    }

	@Override
	public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
		return customerManager.fetchCustomers(ids);
	}
}
