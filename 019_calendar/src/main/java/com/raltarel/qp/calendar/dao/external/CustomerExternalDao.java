/*
 * Serves customer reads and writes by calling a remote customer client and converting between its
 * QPGenericCustomer form and the local Customer model with one shared converter. Each remote
 * lookup takes a flat string map of query arguments. The search methods build that map from
 * request parameter maps, keeping only the first value of each known key. Update writes the remote
 * record and then reads it back by id, so the returned object reflects the remote state.
 */
package com.raltarel.qp.calendar.dao.external;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.rest.client.CustomerClient;
import com.raltarel.qp.calendar.rest.client.model.QPGenericCustomer;
import com.raltarel.qp.calendar.util.CustomerConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomerExternalDao {

	private static Logger log = LoggerFactory.getLogger(CustomerExternalDao.class);

	@Autowired
	CustomerClient appointmentServiceClient;
	
	CustomerConverter customerConverter = new CustomerConverter();

	
	public Customer findByPublicId(String publicId) throws CalException {
		
		Map<String, String> args = new HashMap<>();
		args.put("publicId", publicId);
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.findCustomers(args);
		// Zero matches and more than one match both end in the E140 exception; only an exact
		// single match is converted.
		if(qpCustList.size() == 1) {
			return customerConverter.convert(qpCustList.get(0));
		}
		throw new CalException("No customer found matching the specified publicId", CalExceptionCode.E140);
	}
	
	public Customer findByQpId(Long qpId) throws CalException {
		
		return customerConverter.convert(appointmentServiceClient.getCustomer(qpId));
	}
	
	public List<Customer> findByQpIds(List<Long> qpIds) throws CalException {
		
		return customerConverter.convertList(appointmentServiceClient.fetchCustomers(qpIds));
	}
	
	public List<Customer> findByField(String mappingField, Serializable searchValue) throws CalException {
		Map<String, String> args = new HashMap<>();
		// searchValue must not be null, since toString is called on it; mappingField is sent
		// unchanged as the remote argument key.
		args.put(mappingField, searchValue.toString());
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.findCustomers(args);
		return customerConverter.convertList(qpCustList);
	}
	
	public Customer create(Customer entity) throws CalException {

		// The created date is set on the caller's own object before conversion, so the entity is
		// changed even if the remote call then fails.
		entity.setCreated(new Date());
		QPGenericCustomer qpCustomer = customerConverter.convert(entity);
		qpCustomer = appointmentServiceClient.createCustomer(qpCustomer);
		// The object returned by the remote create is converted and returned, not the input
		// entity.
		return customerConverter.convert(qpCustomer);
	}

	public Customer findById(Long id) throws CalException {
		return findByQpId(id);
	}
	public List<Customer> findByIds(List<Long> ids) throws CalException {
		return findByQpIds(ids);
	}

	public List<Customer> getAll() throws CalException {
		// An empty argument map asks the client for customers with no filter.
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.findCustomers(new HashMap<>());
		return customerConverter.convertList(qpCustList);
	}

	public Customer update(Customer entity) throws CalException {
		QPGenericCustomer qpCustomer = customerConverter.convert(entity);
		appointmentServiceClient.updateCustomer(qpCustomer.getId(), qpCustomer);
		// The result is fetched again by id rather than taken from the update call.
		return findByQpId(qpCustomer.getId());
	}

	public void delete(Customer customer) throws CalException {
		appointmentServiceClient.deleteCustomer(customer.getId());
		
	}

	public void deleteById(Long id) throws CalException {
		appointmentServiceClient.deleteCustomer(id);
	}

	public List<Customer> getAll(Map<String, List<String>> params) throws CalException {

		List<QPGenericCustomer> qpCustList = appointmentServiceClient.findCustomers(getArgs(params));
		return customerConverter.convertList(qpCustList);
	}

	public List<Customer> search(Map<String, List<String>> params) throws CalException {
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.findCustomers(getArgs(params));
		return customerConverter.convertList(qpCustList);
	}

	public List<Customer> searchCustomer(Map<String, List<String>> params) throws CalException {
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.searchCustomers(getSearchCustomerArgs(params));
		return customerConverter.convertList(qpCustList);
	}

	public List<Customer> identifyCustomer(Map<String, List<String>> params) throws CalException {
		List<QPGenericCustomer> qpCustList = appointmentServiceClient.identifyCustomers(getArgs(params));
		return customerConverter.convertList(qpCustList);
	}
	/**
	 * Only the "text" key is kept, with its first value; an empty value list for it throws
	 * IndexOutOfBoundsException.
	 */
	private Map<String, String> getSearchCustomerArgs(Map<String, List<String>> params) {
		Map<String, String> args = new HashMap<>();
		for (String key : params.keySet()) {
			if(key.equals("text")) {
				args.put("text", params.get(key).get(0));
			}
		}
		return args;
	}
	private Map<String, String> getArgs(Map<String, List<String>> params) {
		Map<String, String> args = new HashMap<String, String> ();
		for (String key : params.keySet()) {
			// Three different request keys all fill the one remote cardNumber argument; if more
			// than one is present, the last one in the map's iteration order wins.
			if(key.equals("cardNumber") || key.equals("identificationNumber") || key.equals("externalId")) {
				args.put("cardNumber",params.get(key).get(0));
			}
			if(key.equals("firstName")) {
				args.put("firstName" ,params.get(key).get(0));
			}
			if(key.equals("lastName")) {
				args.put("lastName" ,params.get(key).get(0));
			}
			if ( key.equals("publicId")) {
				args.put("publicId", params.get(key).get(0));
			}
			if ( key.equals("email")) {
				// The email value travels to the remote side under the key customField4.
				args.put("customField4", params.get(key).get(0));
			}
		}
		return args;
	}

}
