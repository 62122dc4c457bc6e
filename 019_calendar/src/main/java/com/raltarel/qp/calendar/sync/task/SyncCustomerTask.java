/*
 * Contract for a runnable customer sync job: the customers are set through setCustomers, and run
 * then processes them.
 */
package com.raltarel.qp.calendar.sync.task;

import com.raltarel.qp.calendar.model.Customer;

import java.util.List;

public interface SyncCustomerTask extends Runnable {

	void setCustomers(List<Customer> customers);

}
