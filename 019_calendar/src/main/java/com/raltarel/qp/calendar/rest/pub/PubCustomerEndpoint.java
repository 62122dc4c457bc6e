/*
 * Serves the public customer API: fetching a customer by public id, identifying customers from
 * query parameters, and listing one customer's appointments found by public id or external id.
 * Both appointment lists follow the same path. Exactly one customer must be found; their
 * appointments are then loaded with the query parameters. The appointments are enriched with
 * customer data into DTOs, their times shifted to each branch's zone, and the result returned as
 * an array named appointmentList.
 */
package com.raltarel.qp.calendar.rest.pub;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.util.AppointmentCustomerHelper;
import com.raltarel.qp.calendar.util.AppointmentTimeZoneConverter;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/api/v1/customers")
public class PubCustomerEndpoint {
	public static final String API_V1_CUSTOMERS = "/api/v1/customers";
	Logger log = LoggerFactory.getLogger(PubCustomerEndpoint.class);

	@Context
	UriInfo uriInfo;

	@Autowired(required=true)
	CustomerExternalDao customerDao;

	@Autowired(required=true)
	AppointmentDao appointmentDao;

	@Qualifier("publicEntityMapper")
	@Autowired
	EntityMapper entityMapper;

	@Autowired
	SettingsUtil settingsUtil;

	@Autowired
	AppointmentCustomerHelper appointmentCustomerHelper;

	@Autowired
	AppointmentTimeZoneConverter appointmentTimeZoneConverter;

	@GET
	@Path("/{publicId}")
	@Produces(APPLICATION_JSON)
	public Response getCustomer(@PathParam("publicId") String publicId) throws CalException {
		Customer customer = customerDao.findByPublicId(publicId);
		return Response.ok(entityMapper.buildResponse(customer, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Path("/{publicId}/appointments")
	@Produces(APPLICATION_JSON)
	public Response getAppointmentsForCustomer(@PathParam("publicId") String publicId) throws CalException {
		MultivaluedMap<String,String> params = uriInfo.getQueryParameters();

		// Exactly one match is required. Zero or several matches both fall through to the E450
		// exception, whose message names the field that was searched.
		List<Customer> customers = customerDao.findByField("publicId", publicId);
		if (customers.size() == 1) {
			List<Appointment> appointmentsForCustomer = appointmentDao.getAppointmentsForCustomer(customers.get(0).getId(), params);
			List<AppointmentDTO> appointmentDTOs = appointmentCustomerHelper.enrichWithCustomers(appointmentsForCustomer);
			appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTOs, params); 
			return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", appointmentDTOs, params)).build();
		}

		throw new CalException("No customer found for publicId " + publicId + ". Is the backend storing the publicId in " + "publicId" + "?", CalExceptionCode.E450);
	}
 
	@GET
	@Path("/externalId/{externalId}/appointments")
	@Produces(APPLICATION_JSON)
	public Response getAppointmentsForCustomerByExternalId(@PathParam("externalId") String externalId) throws CalException {
		// The external id is matched against the cardNumber field; if it matches 2 customers the
		// error reads "ExternalID identified 2 customers".
		List<Customer> customerList = customerDao.findByField("cardNumber", externalId);
		if (customerList.size() == 1) {
			MultivaluedMap<String,String> params = uriInfo.getQueryParameters();
			List<Appointment> appointmentsForCustomer = appointmentDao.getAppointmentsForCustomer(customerList.get(0).getId(), params);
			List<AppointmentDTO> appointmentDTOs = appointmentCustomerHelper.enrichWithCustomers(appointmentsForCustomer);
			appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTOs, params); 
			return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", appointmentDTOs, params)).build();
		}
		throw new CalException("ExternalID identified " + customerList.size() + " customers. Must identify a single customer.", CalExceptionCode.E450);
	}

	@GET
	@Path("/identify")
	@Produces(APPLICATION_JSON)
	public Response identifyCustomer() throws CalException {
		// All query parameters are passed as identification criteria. Whatever list the DAO
		// returns is sent back as an array, with no single-match rule here.
		List<Customer> customerList = customerDao.identifyCustomer(uriInfo.getQueryParameters());
		return Response.ok(entityMapper.buildArrayResponse(Customer.class, customerList, uriInfo.getQueryParameters())).build();
	}
}
