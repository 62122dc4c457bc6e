package com.raltarel.qp.customer.export;

import java.util.List;

/**
 * Interface to use when directly accessing the database and doing import/export operations.
 * 
 */
public interface CustomerExportDao {

	/**
	 * Ids of all stored customers; drives a full export.
	 */
	List<Long> getAllCustomerIds();

	/**
	 * Removes every customer; called when old data is cleared.
	 */
	void deleteAllCustomers();

}
