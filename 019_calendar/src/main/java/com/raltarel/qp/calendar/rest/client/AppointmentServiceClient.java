/*
 * Talks to the central appointment service over REST through BaseRestClient's get, post, put and
 * delete helpers. It also converts local calendar appointments into the service's two appointment
 * forms. init reads credentials from settings and builds the Jersey client with basic
 * authentication and an SSO cookie. The customer methods share the "customerCache": the
 * annotations fill it and evict from it, while fetchCustomers and identifyInCentralOrchestra read
 * and write it directly under the same customer-id keys. Read calls that yield null become
 * CalException E600. Exceptions from appointment writes become CalException E610.
 */
package com.raltarel.qp.calendar.rest.client;

import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.client.model.BaseQPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentService;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentStatus;
import com.raltarel.qp.calendar.rest.client.model.QPBranchInformation;
import com.raltarel.qp.calendar.rest.client.model.QPGenericCustomer;
import com.raltarel.qp.calendar.rest.client.model.QPTinyBranch;
import com.raltarel.qp.calendar.util.CookieUtil;
import com.raltarel.qp.calendar.util.CustomerConverter;
import com.raltarel.qp.calendar.util.QPAppointmentStatusUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.StringUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * AppointmentService REST API client.
 * 
 */
@Component
public class AppointmentServiceClient extends BaseRestClient implements CustomerClient, AppointmentClient {

    private final Logger log = LoggerFactory.getLogger(AppointmentServiceClient.class);

    /**
     * Supplies the service credentials in init and the deployment mode that decides how
     * appointment customers are resolved.
     */
    @Autowired
    SettingsUtil settingsUtil;

    /**
     * Created directly rather than injected. It converts a local Customer into a QPGenericCustomer
     * and merges one into another.
     */
    CustomerConverter customerConverter = new CustomerConverter();

    /**
     * Local customer store, read and updated by identifyInCentralOrchestra.
     */
    @Autowired
    CustomerExternalDao customerExternalDao;
    
    @Autowired
    CacheManager cacheManager;

    /**
     * Anonymous GenericType subclasses keep the generic element type at runtime, so Jersey can
     * deserialize a JSON list into QPGenericCustomer objects. This instance and the next are
     * reused by every customer call.
     */
    private GenericType<List<QPGenericCustomer>> qpCustomerListGenericType = new GenericType<List<QPGenericCustomer>>(
	    ) {
    };
    private GenericType<QPGenericCustomer> qpCustomerGenericType = new GenericType<QPGenericCustomer>() {
    };

    public AppointmentServiceClient() {
    }

    @Override
    @PostConstruct
    public void init() {
	credentials = settingsUtil.getOrchestraCredentialsFromSettings();
	// With no credentials, init returns early and leaves client unset. Of all the calls, only
	// register53Appointment later checks for this and runs init again.
	if (credentials == null) {
	    log.error("Could not initialize AppointmentServiceClient: Could not read Orchestra credentials. This may cause subsequent errors, please check the qp_calendar.settings table.");
	    return;
	}
	baseUrl = credentials.getOrchestraUrl();
	ClientConfig clientConfig = new DefaultClientConfig();
	// Enables Jersey's POJO mapping, so request and response bodies are serialized to and from
	// JSON directly from the model classes.
	clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
	client = Client.create(clientConfig);
	client.setFollowRedirects(true);
	// Connect timeout of 5000 ms; no read timeout is set here.
	client.setConnectTimeout(5000);
	filter = new HTTPBasicAuthFilter(user(), credentials.getPassword());
	// The client and auth filter stay built even when no SSO cookie can be obtained; only
	// isInitialized is cleared.
	if (!connectAndStoreSSOCookie()) {
	    isInitialized = false;
	}
    }

    /**
     * Rest client call to the OCS AppointmentService to read a single customer.
     * Non-null results are cached in the customer cache.
     * 
     * @param customerId id of the customer in Orchestra
     */
    @Override
    @Cacheable(value = "customerCache", key = "#customerId", unless = "#result == null")
    public QPGenericCustomer getCustomer(final Long customerId) {
	return super.get("/customers/" + customerId,
		this.qpCustomerGenericType);
    }
    
    @Override
    public QPGenericCustomer createCustomer(QPGenericCustomer entity) {
	// The created customer returned by the POST is not put into the cache.
	return super.post("/customers", entity, qpCustomerGenericType);
    }

    @Override
    @CacheEvict(value = "customerCache", key = "#customerId")
    public void updateCustomer(Long customerId, QPGenericCustomer entity) {
	// The cache entry for this id is evicted, so the next getCustomer reads the updated customer
	// from the service.
	super.put("/customers/" + customerId, entity, qpCustomerGenericType);
    }

    @Override
    @CacheEvict(value = "customerCache", key = "#customerId")
    public void deleteCustomer(Long customerId) {
	super.delete("/customers/" + customerId);
    }

    @Override
    public List<QPGenericCustomer> findCustomers(Map<String, String> searchArguments) {

	// Arguments are sent as matrix parameters. For example, {publicId: "A1"} requests
	// "/customers;publicId=A1".
	if (searchArguments == null || searchArguments.size() == 0) {
	    throw new IllegalArgumentException("Please supply at least one argument to the findCustomers method.");
	}

	String arguments = buildSearchArguments(searchArguments);

	return super.get("/customers" + arguments, qpCustomerListGenericType);
    }

    @Override
    public List<QPGenericCustomer> searchCustomers(Map<String, String> searchArguments) {

	// Any non-empty map passes this check, whatever its keys. The arguments go in a query string,
	// so {text: "abc"} requests "/customers/search?text=abc".
	if (searchArguments == null || searchArguments.size() == 0) {
	    throw new IllegalArgumentException("Please supply the text argument to the searchCustomers method.");
	}

	String arguments = buildQueryParams(searchArguments);

	return super.get("/customers/search" + arguments, qpCustomerListGenericType);
    }

    @Override
    public List<QPGenericCustomer> identifyCustomers(Map<String, String> searchArguments) {

	// Needs at least three entries. They are sent as matrix parameters, the same way findCustomers
	// sends them.
	if (searchArguments == null || searchArguments.size() < 3) {
	    throw new IllegalArgumentException("Please supply at least three arguments to the identifyCustomers method.");
	}

	String arguments = buildSearchArguments(searchArguments);

	return super.get("/customers/identify" + arguments, qpCustomerListGenericType);
    }

    /**
     * Retrieves a list of customers, reading from the local cache first and
     * fetching the missing ones from the OCS AppointmentService.
     * 
     * @param ids
     */
    @Override
    public List<QPGenericCustomer> fetchCustomers(List<Long> ids) {
	// Read customers from local cache
	List<QPGenericCustomer> customersFromCache = getCustomersFromCache(ids);
	// Example: ids [3,1,2] with only customer 1 cached gives cachedIds [1] and customersToFetch
	// [3,2]. An empty ids list fetches nothing and returns an empty list without a remote call.
	List<Long> cachedIds = getCustomerIds(customersFromCache);
	List<Long> customersToFetch = getIdsToFetch(ids, cachedIds);
	// All were in cache
	if (customersToFetch.size() == 0) {
	    // Every id was found in the cache, so the result follows the caller's id order.
	    return customersFromCache;
	}
	// Fetch customers from central & update cache
	List<QPGenericCustomer> customersFromCentral = fetchCustomersFromCentral(customersToFetch);
	// Fetched customers are cached, so the re-read below finds them.
	updateCustomersInCache(customersFromCentral);
	// If there was no cached customers use central customers
	if (cachedIds.size() == 0) {
	    // With no cache hits, the service's list is returned as is, in whatever order the service
	    // sends it.
	    return customersFromCentral;
	}
	// Sort ids to fetch and read new customers from cache
	Collections.sort(ids);
	return getCustomersFromCache(ids);
    }

    protected List<QPGenericCustomer> fetchCustomersFromCentral(List<Long> ids) {
	// parseList turns the ids into the query part under the parameter name "ids".
	String idString = parseList(ids, "ids");
	return super.get("/customers/fetch?" + idString, qpCustomerListGenericType);
    }

    protected List<Long> getIdsToFetch(List<Long> ids, List<Long> cachedIds) {
	List<Long> idsToFetch = new ArrayList<Long>();
	idsToFetch.addAll(ids);
	// removeAll drops every occurrence of a cached id. Duplicate ids that are not cached stay in
	// the list and are all requested.
	idsToFetch.removeAll(cachedIds);
	return idsToFetch;
    }

    protected List<QPGenericCustomer> getCustomersFromCache(List<Long> ids) {
	List<QPGenericCustomer> result = new ArrayList<QPGenericCustomer>();
	Cache cache = cacheManager.getCache("customerCache");
	for (Long idItem : ids) {
	    Cache.ValueWrapper cachedCustomer = cache.get(idItem);
	    // Ids with no entry, or with an entry holding null, are left out, so the result can be
	    // shorter than ids.
	    if (cachedCustomer != null && cachedCustomer.get() != null) {
		result.add((QPGenericCustomer) cachedCustomer.get());
	    }
	}
	return result;
    }

    protected List<Long> getCustomerIds(List<QPGenericCustomer> customers) {
	List<Long> customerIds = new ArrayList<Long>();
	for (QPGenericCustomer customerItem : customers) {
	    customerIds.add(customerItem.getId());
	}
	return customerIds;
    }

    protected void updateCustomersInCache(List<QPGenericCustomer> customers) {
	Cache cache = cacheManager.getCache("customerCache");
	for (QPGenericCustomer customerItem : customers) {
	    if (customerItem != null) {
		// Keyed by the customer's Long id, the same key getCustomer's cache annotation uses, so
		// later getCustomer calls can find these entries. Null items are skipped.
		cache.put(customerItem.getId(), customerItem);
	    }
	}
    }

    @Override
    public List<QPTinyBranch> getBranches() throws CalException {
	List<QPTinyBranch> tinyBranches = super.get("/branches", new GenericType<List<QPTinyBranch>>() {
	});
	// An empty list is returned normally; only a null result becomes E600. The other lookups below
	// follow the same rule.
	if (tinyBranches != null) {
	    return tinyBranches;
	}
	throw new CalException("getBranches REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public QPBranchInformation getBranch(Integer branchId) throws CalException {
	QPBranchInformation branch = super.get("/branches/" + branchId, new GenericType<QPBranchInformation>() {
	});
	if (branch != null) {
	    return branch;
	}
	throw new CalException("getBranch REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public List<QPAppointmentService> getServicesForBranch(Integer branchId) throws CalException {
	List<QPAppointmentService> tinyServices = super.get("/branches/" + branchId + "/services",
		new GenericType<List<QPAppointmentService>>() {
		});
	if (tinyServices != null) {
	    return tinyServices;
	}
	throw new CalException("getServices REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public QPAppointmentService getService(Integer serviceId) throws CalException {
	QPAppointmentService service = super.get("/services/" + serviceId,
		new GenericType<QPAppointmentService>() {
		});
	if (service != null) {
	    return service;
	}
	throw new CalException("getService REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public List<QPAppointment> getAppointmentsForBranch(Integer qpBranchId) throws CalException {
	List<QPAppointment> appointments = super.get("/branches/" + qpBranchId + "/appointments",
		new GenericType<List<QPAppointment>>() {
		});
	if (appointments != null) {
	    return appointments;
	}
	throw new CalException("getAppointmentsForBranch REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public List<QP53Appointment> get53AppointmentsForBranch(Integer qpBranchId) throws CalException {
	// Same endpoint as getAppointmentsForBranch; only the deserialized form differs.
	List<QP53Appointment> appointments = super.get("/branches/" + qpBranchId + "/appointments",
		new GenericType<List<QP53Appointment>>() {
		});
	if (appointments != null) {
	    return appointments;
	}
	throw new CalException("getAppointmentsForBranch REST call to Orchestra failed.", CalExceptionCode.E600);
    }

    @Override
    public void updateAppointment(Appointment appointment) throws CalException {
	// The body is built before the try, so an IllegalStateException or CalException from building
	// is not turned into E610.
	QPAppointment qpApp = buildQPAppointment(appointment);
	try {
	    super.put("/appointments/" + appointment.getQpId(), qpApp, new GenericType<QPAppointment>() {
	    });
	} catch (Exception ce) {
	    throw new CalException("Connection problem: " + ce.getMessage(), CalExceptionCode.E610);
	}
    }

    @Override
    public void update53Appointment(Appointment appointment) throws CalException {
	QP53Appointment qpApp = buildQP53Appointment(appointment);
	try {
	    // The response is discarded; only a thrown exception matters, and it becomes E610.
	    super.put("/appointments/" + appointment.getQpId(), qpApp, new GenericType<QPAppointment>() {
	    });
	} catch (Exception ce) {
	    throw new CalException("Connection problem: " + ce.getMessage(), CalExceptionCode.E610);
	}
    }

    @Override
    public void deleteAppointment(Integer qpId, String userName) throws CalException {
	try {
	    // userName is optional. When given, it is URL-encoded into a userName query parameter.
	    if (userName == null) {
		super.delete("/appointments/" + qpId);
	    } else {
		super.delete("/appointments/" + qpId + "?userName=" + StringUtil.urlEncode(userName));
	    }
	} catch (Exception ce) {
	    throw new CalException("Connection problem: " + ce.getMessage(), CalExceptionCode.E610);
	}
    }

    @Override
    public QPAppointment registerAppointment(Appointment appointment) throws CalException {
	QPAppointment qpApp = buildQPAppointment(appointment);
	// Overrides the status that buildCommonAppointmentFields copied from the local appointment. A
	// newly registered appointment is always sent as CREATED.
	qpApp.setStatus(QPAppointmentStatus.CREATED);
	try {
	    return super.post("/appointments", qpApp, new GenericType<QPAppointment>() {
	    });
	} catch (Exception ce) {
	    throw new CalException("Connection problem: " + ce.getMessage(), CalExceptionCode.E610);
	}
    }

    @Override
    public QP53Appointment register53Appointment(Appointment appointment) throws CalException {
        // Runs init again when the client was never built, for example when credentials were
        // missing at startup.
        if(client == null) {
            this.init();
        }
	QP53Appointment qpApp = buildQP53Appointment(appointment);
	qpApp.setStatus(QPAppointmentStatus.CREATED);
	try {
	    return super.post("/appointments", qpApp, new GenericType<QP53Appointment>() {
	    });
	} catch (Exception ce) {
	    throw new CalException("Connection problem: " + ce.getMessage(), CalExceptionCode.E610);
	}
    }

    @Override
    public SystemInformation getSystemInformation() throws CalException {
	// Unlike the other reads, a null result is returned to the caller rather than turned into a
	// CalException.
	SystemInformation systemInformation = super.get("/systemInformation",
		new GenericType<SystemInformation>() {
		});
	return systemInformation ;
    }

    private QPAppointment buildQPAppointment(Appointment appointment) throws CalException {
	QPAppointment qpApp = new QPAppointment();
	buildCommonAppointmentFields(qpApp, appointment);
	// This form carries start and end as Calendar values converted directly from the local
	// appointment.
	qpApp.setStartTime(TimeUtil.toCalendar(appointment.getStart()));
	qpApp.setEndTime(TimeUtil.toCalendar(appointment.getEnd()));
	return qpApp;
    }

    QP53Appointment buildQP53Appointment(Appointment appointment) throws CalException {
	QP53Appointment qpApp = new QP53Appointment();
	buildCommonAppointmentFields(qpApp, appointment);
	qpApp.setUserName(appointment.getUserName());
	// We have to transform the appointment LocalDateFields to appointment branch timezone
	DateTime startDateTimeInBranchTimeZone = TimeUtil.toDateTimeInTimeZone(appointment.getStart(),
		appointment.getBranch().getFullTimeZone());
	DateTime endDateTimeInBranchTimeZone = TimeUtil.toDateTimeInTimeZone(appointment.getEnd(),
		appointment.getBranch().getFullTimeZone());
	qpApp.setStartTime(TimeUtil.toStringWithoutTimeZoneAndMillis(startDateTimeInBranchTimeZone));
	qpApp.setEndTime(TimeUtil.toStringWithoutTimeZoneAndMillis(endDateTimeInBranchTimeZone));
	return qpApp;
    }

    private void buildCommonAppointmentFields(BaseQPAppointment qpApp, Appointment appointment) throws CalException {
	// status must be non-null, since it is unboxed with intValue.
	qpApp.setStatus(QPAppointmentStatusUtil.from(appointment.getStatus().intValue()));
	qpApp.setExternalId("" + appointment.getId());
	try {
	    // A failure while setting a property is only logged, and the build continues. publicId and
	    // notes are set even when null; custom is set only when present.
	    qpApp.setProperty("publicId", appointment.getPublicId());
	    qpApp.setProperty("notes", appointment.getNotes());
	    if(appointment.getCustom() != null) {	    
		qpApp.setProperty("custom", appointment.getCustom());
	    }
	} catch (Exception e) {
	    log.warn("Could not set custom property on QPAppointment: " + e.getMessage());
	}
	if (appointment.getBranch() != null) {
	    // A branch without a QP id stops the build. The appointment may still have no branch at
	    // all, and then no branch id is set.
	    if (appointment.getBranch().getQpId() == null) {
		throw new IllegalStateException("Cannot build QPAppointment when the Branch ["
			+ appointment.getBranch().getName()
			+ "] has no QP ID."
		);
	    }
	    qpApp.setBranchId(appointment.getBranch().getQpId());
	}
	try {
	    if (appointment.getCustomers() != null) {
		List<QPGenericCustomer> qpCustomers = new ArrayList<QPGenericCustomer>();
		for (Integer customerId : appointment.getCustomers()) {
		    QPGenericCustomer c = new QPGenericCustomer();
		    // Outside INTEGRATED mode, each customer is resolved through
		    // identifyInCentralOrchestra, which can mean several remote calls per customer. In
		    // INTEGRATED mode, only the local id is sent.
		    if (!settingsUtil.getDeploymentMode().equals("INTEGRATED")) {
			/*
			 * Store the qpGenericCustomer with the actual data (in case of Split Deployment)
			 */
			c = identifyInCentralOrchestra(customerId);
		    } else {
			c.setId(customerId.longValue());
		    }
		    qpCustomers.add(c);
		}
		qpApp.setCustomers(qpCustomers);
	    }
	} catch (CalException e) {
	    // A CalException from any customer stops the build, so the appointment is not sent without
	    // its customers and the caller gets the exception.
	    log.error(e.getMessage());
	    throw e;
	}
	if (appointment.getServices() != null) {
	    List<QPAppointmentService> qpServices = new ArrayList<QPAppointmentService>();
	    for (Service s : appointment.getServices()) {
		QPAppointmentService qpService = new QPAppointmentService();
		// Only each service's QP id and name are sent.
		qpService.setId(s.getQpId());
		qpService.setName(s.getName());
		qpServices.add(qpService);
	    }
	    qpApp.setServices(qpServices);
	}
	if (appointment.getResource() != null) {
	    // A resource must have a non-null id; its id is narrowed to int.
	    qpApp.setResourceId(appointment.getResource().getId().intValue());
	    qpApp.setResourceName(appointment.getResource().getName());
	}
    }

    /**
     * Resolves the Orchestra customer for a q-calendar customer.
     * 
     * @param customerId
     * @return
     * @throws CalException
     */
    private QPGenericCustomer identifyInCentralOrchestra(Integer customerId) throws CalException {
	// Read from external db
	Customer customer = customerExternalDao.findById(customerId.longValue());
	// First search for the QP id.
	if (customer.getQpId() != null) {
	    // The service's copy of the customer is read first. The local data is merged into it, and
	    // the result is written back with updateCustomer.
	    QPGenericCustomer orchestraCustomer = getCustomer(customer.getQpId());
	    customerConverter.merge(customerConverter.convert(customer), orchestraCustomer);
	    updateCustomer(orchestraCustomer.getId(), orchestraCustomer);
	    // Drops the cached copy, so later reads fetch the merged customer from the service.
	    cacheManager.getCache("customerCache").evict(orchestraCustomer.getId());
	    return orchestraCustomer;
	}
	// Next, search by way of public id.
	Map<String, String> searchArguments = new HashMap<String, String>();
	// Without a QP id, the service is searched for a match on the local publicId.
	searchArguments.put("publicId", customer.getPublicId());
	List<QPGenericCustomer> customers = findCustomers(searchArguments);
	if (customers == null || customers.size() == 0) {
	    // If customer does not either have a QP_ID, or the publicId did not match an existing
	    // customer, convert the local customer without creating it in Orchestra.
	    return customerConverter.convert(customerExternalDao.findById(customerId.longValue()));
	} else {
	    // If the publicId matched an existing customer, update the qp_id in q-calendar's own
	    // customer DB with the customer retrieved from Orchestra.
	    customer.setQpId(customers.get(0).getId());
	    // Stores the matched id locally, so the next call takes the QP-id path above.
	    customerExternalDao.update(customer);
	    return customers.get(0);
	}
    }

    private String buildQueryParams(Map<String, String> searchArguments) {
	final StringBuilder buf = new StringBuilder();
	buf.append("?");

	for (Map.Entry<String, String> entry : searchArguments.entrySet()) {
	    // Values are URL-encoded; keys are used as given. The parameter order follows the map's
	    // iteration order.
	    final String encodedValue = StringUtil.urlEncode(entry.getValue());

	    buf.append(entry.getKey()).append("=").append(encodedValue).append("&");
	}

	// Delete last &
	if (buf.length() > 1) {
	    buf.setLength(buf.length() - 1);
	}

	return buf.toString();
    }

    private String buildSearchArguments(Map<String, String> searchArguments) {
	final StringBuilder buf = new StringBuilder();
	buf.append(";");

	for (Map.Entry<String, String> entry : searchArguments.entrySet()) {
	    final String encodedValue = StringUtil.urlEncode(entry.getValue());

	    // Example: {publicId: "A1", name: "B"} gives ";publicId=A1;name=B;" before the trim, in
	    // the map's iteration order.
	    buf.append(entry.getKey()).append("=").append(encodedValue).append(";");
	}

	// Delete last ;
	if (buf.length() > 1) {
	    // Drops the final ";". The length check keeps the leading ";" when the map is empty.
	    buf.setLength(buf.length() - 1);
	}

	return buf.toString();
    }

    @Override
    protected Cookie getCookie(String userName) {
	// Overrides the base client's cookie hooks; SSO cookies are kept per user name in CookieUtil.
	return CookieUtil.getCookie(userName);
    }

    @Override
    protected void storeCookie(String userName, MultivaluedMap<String, String> headers) {
	CookieUtil.storeCookie(userName, headers);
    }

}
