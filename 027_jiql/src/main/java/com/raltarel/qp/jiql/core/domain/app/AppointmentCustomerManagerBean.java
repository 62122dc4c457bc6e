/*
 * Implements customer lookup for appointments on top of CustomerDao, turning every CustomerJpa
 * result into a GenericCustomer. URI-based finds and identifications pull field/value pairs out of
 * matrix parameters. Free-text search first consults CustomerSearchParameters, built lazily from
 * the system parameter cache, to validate the text and choose whether phone numbers take part.
 * customerSearchMutex guards that lazily built object, and both dependencies must be injected
 * before the first call.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.util.CustomerSearchParameters;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemManagerWrapper;
import com.raltarel.qp.jiql.core.SystemParameterCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AppointmentCustomerManagerBean implements AppointmentCustomerManager {

    private static final Logger log = LoggerFactory.getLogger(AppointmentCustomerManagerBean.class);
    private CustomerDao customerDao;
    private SystemParameterCache systemParameterCache;
    private CustomerSearchParameters customerSearchParameters;
    /**
     * Lock for creating and using customerSearchParameters. Java monitors are reentrant, so
     * searchCustomers can hold it while calling initCustomerSearchParams.
     */
    private Object customerSearchMutex = new Object();
    
    public void setCustomerDao(CustomerDao customerDao) {
        this.customerDao = customerDao;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     * Creates and initialises the search parameters once, on first need, because they are built
     * from systemParameterCache, which is only set by setter injection after construction.
     */
    private void initCustomerSearchParams() {
        synchronized (customerSearchMutex) {
            if (customerSearchParameters == null) {
                SystemManagerWrapper systemManagerWrapper = new SystemManagerWrapper(systemParameterCache);
                customerSearchParameters = new CustomerSearchParameters(systemManagerWrapper);
                customerSearchParameters.init();
            }
        }
    }

    @Override
    public List<GenericCustomer> findCustomers(UriInfo info) throws QException {
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        List<PathSegment> pathSegments = info.getPathSegments();
        // if no search arguments supplied, throw an exception saying that 
        // required search parameters have not been set.
        if (pathSegments.size() == 0) {
            throw new QException(QExceptionCode.E8062, new String[]{"Please supply at least one search argument"});
        }
        // Every segment is handed on, and extractSearchValues ignores those not named customers or
        // identify. A path whose segments carry no matching matrix parameters therefore reaches
        // the DAO with empty arrays.
        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);
        log.debug("Finding customers by {} with values {}", fieldList.toArray(new String[0]), valueList.toArray(new String[0]));
        // The two arrays are parallel: entry i of the field array names the column for entry i of
        // the value array.
        List<CustomerJpa> customers = customerDao.findByFreeText(fieldList.toArray(new String[0]), valueList.toArray(new String[0]));
        return toGenericCustomers(customers);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        log.debug("Searching for customers with search string: {}", searchText);

        boolean usePhoneNumber;
        synchronized (customerSearchMutex) {
            initCustomerSearchParams();
            // Validation runs before any query, and doUsePhoneNumber picks which of the two DAO
            // searches is used.
            customerSearchParameters.validateCustomerSearchValue(searchText);
            usePhoneNumber = customerSearchParameters.doUsePhoneNumber(searchText);
        }

        List<CustomerJpa> searchResults;
        if (usePhoneNumber) {
            searchResults = customerDao.searchCustomers(searchText);
        } else {
            searchResults = customerDao.searchCustomersIgnorePhoneNumber(searchText);
        }
        return toGenericCustomers(searchResults);
    }

    @Override
    public void updateCustomer(GenericCustomer customer) throws QException {
        log.debug("Updating customer with id {}", customer.getId());
        // Only an existing customer can be updated; an unknown id raises E8023 carrying the id,
        // and nothing is created.
        CustomerJpa customerJpa = customerDao.findById(customer.getId());
        if (customerJpa == null) {
            throw new QException(QExceptionCode.E8023, String.valueOf(customer.getId()));
        }
        updateCustomerWithNewFields(customerJpa, customer);
        customerDao.update(customerJpa);
    }

    @Override
    public GenericCustomer getCustomer(Long id) throws QException {
        CustomerJpa customerJpa = customerDao.findById(id);
        // AppointmentConverterBean calls this for every appointment customer, so a missing id
        // surfaces there as E8023 rather than as a null entry.
        if (customerJpa == null) {
            throw new QException(QExceptionCode.E8023, String.valueOf(id));
        }
        return toGenericCustomer(customerJpa);
    }

    @Override
    public void deleteCustomersNotLinkedToAppointment() throws QException {
        customerDao.deleteCustomersNotLinkedToAppointmnet();
    }


    @Override
    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        List<PathSegment> pathSegments = info.getPathSegments();
        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);
        log.debug("Identifying customer by {} with values {}", fieldList.toArray(new String[0]), valueList.toArray(new String[0]));
        List<CustomerJpa> customers = customerDao.findByExpressions(fieldList.toArray(new String[0]), valueList.toArray(new String[0]));
        return toGenericCustomers(customers);
    }

    @Override
    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
        List<CustomerJpa> customers = customerDao.fetchCustomers(ids);
        return toGenericCustomers(customers);
    }
    /**
     * Keeps the DAO's result order; an empty list gives an empty list.
     */
    private List<GenericCustomer> toGenericCustomers(List<CustomerJpa> customers) {
        List<GenericCustomer> gCustomers = new ArrayList<GenericCustomer>();
        for (CustomerJpa customer : customers) {
            gCustomers.add(toGenericCustomer(customer));
        }
        return gCustomers;
    }

    private GenericCustomer toGenericCustomer(CustomerJpa customerJpa) {
        GenericCustomer genericCustomer = new GenericCustomer();
        genericCustomer.setId(customerJpa.getId());
        genericCustomer.setFirstName(customerJpa.getFirstName());
        genericCustomer.setLastName(customerJpa.getLastName());
        genericCustomer.setProperties(customerJpa.getProperties());
        genericCustomer.setCardNumber(customerJpa.getCardNumber());
        return genericCustomer;
    }

    /**
     * Only path segments with one of these names contribute search criteria.
     */
    private static final String CUSTOMERS_PATH_SEG_START = "customers";
    private static final String CUSTOMERS_IDENTIFY_PATH_SEG_START = "identify";

    /**
     * Appends one field and one value per matrix parameter of each matching segment. For a segment
     * customers;cardNumber=7;cardNumber=8 it adds field cardNumber with value 7, since only the
     * first value of a repeated key is kept. Order follows the map's key iteration.
     */
    private static void extractSearchValues(ArrayList<String> fieldList, ArrayList<String> valueList, Iterator<PathSegment> it) throws QException {
        while (it.hasNext()) {
            PathSegment searchParamSeg = it.next();
            String pathSegName = searchParamSeg.getPath();
            if (!CUSTOMERS_PATH_SEG_START.equals(pathSegName) && !CUSTOMERS_IDENTIFY_PATH_SEG_START.equals(pathSegName)) {
                continue;
            }
            MultivaluedMap<String, String> matrixParameters = searchParamSeg.getMatrixParameters();
            Iterator<String> it2 = matrixParameters.keySet().iterator();
            while (it2.hasNext()) {
                String key = it2.next();
                fieldList.add(key);
                valueList.add(matrixParameters.get(key).get(0));
            }
        }
    }

    @Override
    public CustomerJpa getCustomer(GenericCustomer customer) throws QException {
        // Find-or-create: an existing customer is returned unchanged, even if the DTO carries
        // different names or properties.
        CustomerJpa customerJpa = customerDao.findById(customer.getId());
        if (customerJpa == null) {
            customerJpa = new CustomerJpa();
            populateCustomerJpaFromGenericCustomer(customerJpa, customer);
            customerDao.create(customerJpa);
        }
        return customerJpa;
    }

    private void populateCustomerJpaFromGenericCustomer(CustomerJpa customerJpa, GenericCustomer customer) {
        // The new entity reuses the DTO's id, so the stored customer keeps the id the caller
        // already knows.
        customerJpa.setId(customer.getId());
        updateCustomerWithNewFields(customerJpa, customer);
    }

    /**
     * Shared by update and create; the DTO's properties are stored as the entity's custom fields.
     */
    private void updateCustomerWithNewFields(CustomerJpa customerJpa, GenericCustomer customer) {
        customerJpa.setFirstName(customer.getFirstName());
        customerJpa.setLastName(customer.getLastName());
        customerJpa.setCardNumber(customer.getCardNumber());
        customerJpa.setCustomFields(customer.getProperties());
    }

}
