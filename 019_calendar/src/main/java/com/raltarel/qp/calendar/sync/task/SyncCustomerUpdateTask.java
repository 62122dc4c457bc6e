/*
 * For each incoming customer, CustomerResolver finds or associates the matching external customer.
 * merge copies the incoming non-empty values onto it, and the external DAO is written only if
 * something changed. String fields are copied by reflection through matching getters and setters.
 * The shared customerUpdated flag records whether any field differed.
 */
package com.raltarel.qp.calendar.sync.task;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.controller.CustomerResolver;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("syncCustomerUpdateTask")
@Scope("request")
public class SyncCustomerUpdateTask implements SyncCustomerTask {

	private static final Logger log = LoggerFactory.getLogger(SyncCustomerUpdateTask.class);

	private CustomerExternalDao customerExternalDao;
	private CustomerResolver customerResolver;

	private List<Customer> customers;
	/**
	 * Instance state shared by merge and updateStringField, and reset for each customer in
	 * syncCustomer.
	 */
	private boolean customerUpdated = false;

	@Override
	public void run() {
		// A null or empty list does nothing.
		if (customers != null && !customers.isEmpty()) {
			for (Customer customer : customers) {
				syncCustomer(customer);
			}
		}
	}

	private void syncCustomer(Customer customer) {
		try {
			// The reset is needed because the flag would otherwise carry over from the previous
			// customer and trigger a needless update.
			customerUpdated = false;
			Customer foundCustomer = customerResolver.identifyAndAssociateCustomer(customer);
			merge(customer, foundCustomer);
			// Skipping the write when nothing differs avoids an external update call.
			if (customerUpdated) {
				customerExternalDao.update(foundCustomer);
			}
		} catch (CalException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Incoming values win only when present: null or empty strings and a null birth date never
	 * clear what the found customer holds.
	 */
	private void merge(Customer customer, Customer orchestraCustomer) {
		updateStringField("firstName", customer, orchestraCustomer);
		updateStringField("lastName", customer, orchestraCustomer);
		updateStringField("email", customer, orchestraCustomer);
		updateStringField("phone", customer, orchestraCustomer);
		updateStringField("addressLine1", customer, orchestraCustomer);
		updateStringField("addressLine2", customer, orchestraCustomer);
		updateStringField("addressCity", customer, orchestraCustomer);
		updateStringField("addressState", customer, orchestraCustomer);
		updateStringField("addressZip", customer, orchestraCustomer);
		updateStringField("addressCountry", customer, orchestraCustomer);
		updateStringField("identificationNumber", customer, orchestraCustomer);
		updateStringField("externalId", customer, orchestraCustomer);
		updateStringField("custom", customer, orchestraCustomer);

		// Handle date field separately
		Date dateOfBirth = customer.getDateOfBirth();
		Date otherDateOfBirth = orchestraCustomer.getDateOfBirth();
		// Example: an incoming birth date equal to the stored one changes nothing; a different or
		// newly set one overwrites it and marks the customer as updated.
		if (dateOfBirth != null && (otherDateOfBirth == null || !dateOfBirth.equals(otherDateOfBirth))) {
				orchestraCustomer.setDateOfBirth(dateOfBirth);
				customerUpdated = true;
		}
	}

	private void updateStringField(String fieldName, Customer from, Customer to) {
		try {
			// A name such as "firstName" becomes getFirstName and setFirstName(String). Both are
			// looked up on the class of from and called on to, so both objects must have these
			// methods.
			Method getMethod = from.getClass().getMethod("get" + StringUtil.capitalize(fieldName));
			Method setMethod = from.getClass().getMethod("set" + StringUtil.capitalize(fieldName), String.class);
			String fromValue = (String) getMethod.invoke(from);
			String toValue = (String) getMethod.invoke(to);
			// Example: "Ann" over "Anna" is copied, "Ann" over "Ann" is skipped, and "" is never
			// copied.
			if (fromValue != null && !fromValue.equals("") && !fromValue.equals(toValue)) {
				setMethod.invoke(to, fromValue);
				customerUpdated = true;
			}
		} catch (IllegalAccessException e) {
			log.error("Could not read reflected value for field {}: IllegalAccessException", fieldName);
		} catch (InvocationTargetException e) {
			log.error("Could not read reflected value for field {}: InvocationTargetException", fieldName);
		} catch (NoSuchMethodException e) {
			log.error("Could not read reflected value for field {}: NoSuchMethodException", fieldName);
		}
	}

	@Autowired
	public void setCustomerExternalDao(CustomerExternalDao customerExternalDao) {
		this.customerExternalDao = customerExternalDao;
	}

	@Autowired
	public void setCustomerResolver(CustomerResolver customerResolver) {
		this.customerResolver = customerResolver;
	}

	@Override
	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}
}
