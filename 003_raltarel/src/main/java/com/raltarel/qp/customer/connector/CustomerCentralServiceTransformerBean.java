/*
 * Adapts customer requests to CustomerManagerConnector. Path segments named customers or identify
 * carry search criteria as matrix parameters, which are split into parallel field and value lists
 * before find or identify calls. Free-text search first checks the text against search parameters
 * shared by all bean instances, which decides whether the phone-number variant is used, and it
 * also passes along the central database vendor name. Create, get, update, delete and fetch go
 * straight to the connector.
 */
package com.raltarel.qp.customer.connector;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.util.CustomerSearchParameters;
import com.raltarel.qp.core.util.DatabaseInformation;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(CustomerServiceTransformer.class)
public class CustomerCentralServiceTransformerBean implements CustomerServiceTransformer {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String CUSTOMERS_PATH_SEG_START = "customers";
    private static final String CUSTOMERS_IDENTIFY_PATH_SEG_START = "identify";

    /**
     * Static, so one instance serves every bean. It is built once under customerSearchParamsMutex,
     * and searchCustomers reads it under the same lock.
     */
    private static CustomerSearchParameters customerSearchParameters;
    private static Object customerSearchParamsMutex = new Object();

    @EJB
    CustomerManagerConnector customerManagerConnector;

    @EJB
    private CentralSystemManager centralSystemManager;

    /**
     * The container calls this after injection, so centralSystemManager is set by the time the
     * shared parameters are built.
     */
    @PostConstruct
    public void init() {
        initCustomerSearchParameters();
    }

    private void initCustomerSearchParameters() {
        synchronized (customerSearchParamsMutex) {
            // Only the first bean to get here builds the parameters. Later beans reuse them, even
            // if they hold a different centralSystemManager.
            if (customerSearchParameters == null) {
                customerSearchParameters = new CustomerSearchParameters(centralSystemManager);
                customerSearchParameters.init();
            }
        }
    }

    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        // Only the id and public id are taken from the connector's result. They are copied onto
        // the caller's object, which is what gets returned.
        GenericCustomer c = customerManagerConnector.createCustomer(customer);
        customer.setId(c.getId());
        customer.setPublicId(c.getPublicId());
        return customer;
    }

    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerManagerConnector.getCustomer(customerId);
    }

    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {

        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();

        // For a path like /customers;name=Smith;city=Oslo, this yields fields [name, city] and
        // values [Smith, Oslo], in the map's key order.
        List<PathSegment> pathSegments = uriInfo.getPathSegments();

        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);

        return findCustomers(fieldList, valueList);
    }

    @Override
    public List<GenericCustomer> findCustomers(ArrayList<String> fieldList, ArrayList<String> valueList) throws QException {

        List<GenericCustomer> connectorCustomers = new ArrayList<GenericCustomer>();

        String[] fields = new String[fieldList.size()];
        fields = fieldList.toArray(fields);

        String[] searchValues = new String[valueList.size()];
        searchValues = valueList.toArray(searchValues);

        // Empty input returns an empty list without calling the connector.
        if (fields.length == 0 || searchValues.length == 0) {
            // We didn't get any fields/values to search for
            return connectorCustomers;
        }

        return customerManagerConnector.findCustomers(fields, searchValues);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        log.debug("Searching for customers with search string: {}", searchText);
        boolean usePhoneNumber;
        // Validation and the phone-number decision both read the shared parameters, so they hold
        // the mutex that guards their construction.
        synchronized (customerSearchParamsMutex) {
            customerSearchParameters.validateCustomerSearchValue(searchText);
            usePhoneNumber = customerSearchParameters.doUsePhoneNumber(searchText);
        }
        String database = getDatabaseName();
        List<GenericCustomer> searchResults;
        if (usePhoneNumber) {
            searchResults = customerManagerConnector.searchCustomers(searchText, database);
        } else {
            searchResults = customerManagerConnector.searchCustomersIgnorePhoneNumber(searchText, database);
        }
        return searchResults;
    }

    /**
     * Initializes the process-wide DatabaseInformation from the jdbc/qp_central data source on
     * first use. It locks on that instance so that initialization happens once, then returns the
     * vendor enum's name.
     */
    private String getDatabaseName() throws QException {
        try {
            DatabaseInformation dbInfo = DatabaseInformation.getInstance();
            synchronized (dbInfo) {
                if (!dbInfo.isInitialized()) {
                    Context ctx = new InitialContext();
                    javax.sql.DataSource dataSource = (DataSource) ctx.lookup("jdbc/qp_central");
                    dbInfo.initialize(dataSource);
                }
                return dbInfo.getDatabaseVendor().name();
            }
        } catch (NamingException e) {
            // A failed lookup leaves dbInfo uninitialized, so the next call tries again.
            log.error("Error when attempting to retrieve data source for central. Error: " + e.getMessage());
            throw new QException(QExceptionCode.E2200);
        }
    }

    @Override
    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        customerManagerConnector.updateCustomer(customerId, customer);
    }

    @Override
    public void deleteCustomer(Long customerId) throws QException {
        customerManagerConnector.deleteCustomer(customerId);
    }

    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();

        List<PathSegment> pathSegments = info.getPathSegments();

        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);

        return identifyCustomers(fieldList, valueList);
    }

    /**
     * Same array conversion and empty-input rule as findCustomers, but calls the connector's
     * identify operation.
     */
    @Override
    public List<GenericCustomer> identifyCustomers(ArrayList<String> fieldList, ArrayList<String> valueList) throws QException {

        List<GenericCustomer> connectorCustomers = new ArrayList<GenericCustomer>();

        String[] fields = new String[fieldList.size()];
        fields = fieldList.toArray(fields);

        String[] searchValues = new String[valueList.size()];
        searchValues = valueList.toArray(searchValues);

        if (fields.length == 0 || searchValues.length == 0) {
            // We didn't get any fields/values to search for
            return connectorCustomers;
        }

        return customerManagerConnector.identifyCustomers(fields, searchValues);
    }

    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
        return customerManagerConnector.fetchCustomers(ids);
    }

    /**
     * Only has an effect on the shared search parameters if it is set before the first init builds
     * them.
     */
    public void setCentralSystemManager(CentralSystemManager systemManager) {
        this.centralSystemManager = systemManager;
    }

    /**
     * Only segments whose path is exactly customers or identify contribute. For each matrix key
     * only the first value is kept, so ;name=A;name=B adds name=A. Matching segments all append to
     * the lists, so a key can appear more than once.
     */
    private void extractSearchValues(ArrayList<String> fieldList, ArrayList<String> valueList, Iterator<PathSegment> it)
            throws QException {
        while (it.hasNext()) {
            PathSegment pathSegment = it.next();
            String pathSegName = pathSegment.getPath();
            if ((CUSTOMERS_PATH_SEG_START.equals(pathSegName) || CUSTOMERS_IDENTIFY_PATH_SEG_START.equals(pathSegName))) {

                // Add all the fields/values for this PathSegment
                MultivaluedMap<String, String> matrixParameters = pathSegment.getMatrixParameters();
                for (Iterator<String> it2 = matrixParameters.keySet().iterator(); it2.hasNext();) {
                    String key = it2.next();
                    fieldList.add(key);
                    valueList.add(matrixParameters.get(key).get(0));
                }
            }
        }
    }

}
