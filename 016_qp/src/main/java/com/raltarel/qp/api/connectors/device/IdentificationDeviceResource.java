/*
 * Declares a device resource that manages customer records: create, read, search, update, delete
 * and validate. Each customer is identified by an Integer id.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;

public interface IdentificationDeviceResource extends DeviceResource {
	
	/**
	 * Returns a customer object rather than void, so callers should use the returned value.
	 */
	public GenericCustomer createCustomer(GenericCustomer customer) throws QException;
	
	public GenericCustomer getCustomer(Integer customerId) throws QException;
	
	/**
	 * Takes its search criteria from the request's URI information, which typically carries query
	 * parameters.
	 */
	public List<GenericCustomer> findCustomers(UriInfo info) throws QException;
	
	/**
	 * Takes parallel lists, pairing each field name with the value at the same index.
	 */
	public List<GenericCustomer> findCustomers(ArrayList<String> fieldName, ArrayList<String> fieldValue) throws QException;
	
	public void updateCustomer(Integer customerId, GenericCustomer customer) throws QException;
	
	public void deleteCustomer(Integer customerId) throws QException;
	
	public String validateCustomer(GenericCustomer customer, String validationType) throws QException;

}
