/*
 * Forwards edited customers to Orchestra through a SyncCustomerTask run on the shared executor.
 * This happens only when Orchestra sync is on and the deployment mode is "INTEGRATED". The
 * single-customer entry point wraps its argument into a one-element list and delegates.
 */
package com.raltarel.qp.calendar.sync;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.sync.task.SyncCustomerTask;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class CustomerSync {
	
	private static final Logger log = LoggerFactory.getLogger(CustomerSync.class);
	
	@Autowired
	ApplicationContext appContext;
	
	@Autowired
	TaskExecutor myExecutor;

	@Autowired
	SettingsUtil settingsUtil;

	/**
	 * A null customer is ignored, and no task is created.
	 */
	public void syncUpdatedCustomer(Customer customer) throws CalException {
		if (customer != null) {
			List<Customer> customerList = new ArrayList<Customer>(1);
			customerList.add(customer);
			
			syncUpdatedCustomers(customerList);
		}
	}

	public void syncUpdatedCustomers(List<Customer> customers) throws CalException {
	    // A null list or disabled sync does nothing.
	    if (customers != null && isCustomerSyncEnabled()) {
	    	List<Customer> filteredList = new ArrayList<Customer>(customers.size());
	        // skip new customers (created date is set), they have already been created
	    	for (Customer customer : customers) {
	    		if (customer != null) {
	   				// A null created date marks an existing customer to send. A set date marks a
	   				// new one, which is skipped. Null entries are dropped.
	   				if (customer.getCreated() == null) {
	    				filteredList.add(customer);
	    			} else {
	    				if(log.isDebugEnabled()) {
	    					log.debug("Not sending update of Customer ({} {}) to Orchestra, it is a new user (created date is set) so it has already been created",
	    							customer.getFirstName(), customer.getLastName());
	    				}
	    			}
	    		}
	    	}
	    	
	        // The task is submitted even when filtering leaves an empty list.
	        SyncCustomerTask task = (SyncCustomerTask) appContext.getBean("syncCustomerUpdateTask");
	        task.setCustomers(filteredList);
	        myExecutor.execute(task);
	    }
	}
	

	/**
	 * Both checks always run. The deployment mode must be a non-null string equal to exactly
	 * "INTEGRATED".
	 */
	private boolean isCustomerSyncEnabled() throws CalException {
		boolean enabled = true;
		// Only sync customers if the deployment is integrated with QP
		if (!settingsUtil.getOrchestraSyncStatus() ) {
			enabled = false;
		}
		String deploymentMode = settingsUtil.getDeploymentMode();
		if (!deploymentMode.equals("INTEGRATED")) {
			enabled = false;
		}
		return enabled;
	}
}
