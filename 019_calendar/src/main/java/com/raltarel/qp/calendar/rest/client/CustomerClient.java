/*
 * Declares customer operations returning QPGenericCustomer: get, create, update and delete by id,
 * lookups driven by query-parameter maps, and a bulk fetch by a list of ids.
 */
package com.raltarel.qp.calendar.rest.client;

import com.raltarel.qp.calendar.rest.client.model.QPGenericCustomer;

import java.util.List;
import java.util.Map;

public interface CustomerClient {
	QPGenericCustomer getCustomer(final Long customerId);

	QPGenericCustomer createCustomer(QPGenericCustomer customer);

	void updateCustomer(final Long customerId, QPGenericCustomer customer);

	void deleteCustomer(final Long customerId);

	List<QPGenericCustomer> findCustomers(Map<String, String> queryParams);
	
	List<QPGenericCustomer> searchCustomers(Map<String, String> queryParams);

	List<QPGenericCustomer> identifyCustomers(final Map<String, String> queryParams);

	List<QPGenericCustomer> fetchCustomers(final List<Long> customerIds);
}
