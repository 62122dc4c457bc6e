/*
 * Extends the generic Dao with customer lookups by field and value arrays, by free search string
 * with or without phone numbers, and by a list of ids. It also provides a listing of all ids and a
 * bulk delete of customers not linked to any appointment.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface CustomerDao extends Dao<CustomerJpa> {
	
	public List<CustomerJpa> findByFreeText(String[] fields, String[] values) throws QException;
	public List<CustomerJpa> searchCustomers(String searchString) throws QException;
	public List<CustomerJpa> searchCustomersIgnorePhoneNumber(String searchString) throws QException;
	public List<Long> getAllIds() throws QException;
	public void deleteCustomersNotLinkedToAppointmnet() throws QException;
	public List<CustomerJpa> findByExpressions(String[] fields, String[] values) throws QException;

	List<CustomerJpa> fetchCustomers(List<Long> ids) throws QException;
}
