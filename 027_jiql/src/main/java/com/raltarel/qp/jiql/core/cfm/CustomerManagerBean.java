/*
 * Carries out customer operations by building a named QPCommand of type CUSTOMER with parameters
 * and sending it through the connection manager, after proxy user data is attached. Where a result
 * is read, it is run through Jsoup text extraction before it is converted from JSON into
 * GenericCustomer objects, except for createCustomer, which converts its result as is. The
 * customer JSON sent by create and update is also passed through Jsoup, while validate sends it
 * unchanged. The URI-based find and identify variants turn matrix parameters on the "customers"
 * path segment into parallel field and value lists, then delegate to the list-based methods.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * <p>
 * Implementation for the Customer management interface. This interface allow to handle customers. Customers can be created, modified, deleted, retrieved
 * and searched.
 * </p>
 */
public class CustomerManagerBean implements CustomerManager {

    /**
     * Only a path segment whose path equals this value has its matrix parameters read as search
     * criteria.
     */
    private static final String CUSTOMERS_PATH_SEG_START = "customers";

    /**
     * Package-private and injected through the setter; it must be set before any operation.
     */
    ConnectionManager connectionManager;
    /**
     * Created here rather than injected; sendCommand uses it to attach proxy user data to every
     * command.
     */
    private ProxyOriginUtil proxyOriginUtil = new ProxyOriginUtil();

    /**
     * Sets the connection manager injected by the container
     * 
     * @param connectionManager The current connection manager
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        Command cmd = new QPCommand("GET_CUSTOMER", CommandType.CUSTOMER);
        cmd.setParameter("customerId", customerId);
        Result result = sendCommand(cmd);
        // The result must be a String, since getSanitizedJson casts it, and it is stripped of
        // markup before JSON conversion.
        String sanitizedCustomers = getSanitizedJson(result.getResult());
        return JsonUtil.convert(sanitizedCustomers, GenericCustomer.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GenericCustomer> findCustomers(ArrayList<String> fields, ArrayList<String> searchValues) throws QException {
        Command cmd = new QPCommand("FIND_CUSTOMERS", CommandType.CUSTOMER);
        cmd.setParameter("fields", fields);
        cmd.setParameter("searchValues", searchValues);
        Result result = sendCommand(cmd);
        String sanitizedCustomers = getSanitizedJson(result.getResult());
        return JsonUtil.convertArrayResult(sanitizedCustomers, GenericCustomer[].class, GenericCustomer.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        Command command = new QPCommand("SEARCH_CUSTOMERS", CommandType.CUSTOMER);
        command.setParameter("searchValues", searchText);
        Result result = sendCommand(command);
        String sanitizedCustomers = getSanitizedJson(result.getResult());
        return JsonUtil.convertArrayResult(sanitizedCustomers, GenericCustomer[].class, GenericCustomer.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GenericCustomer> findCustomers(UriInfo uriInfo) throws QException {
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        // grab the searchparams and add to params
        List<PathSegment> pathSegments = uriInfo.getPathSegments();
        Iterator<PathSegment> it = pathSegments.iterator();
        // The two lists are filled in step, so index i of the field list pairs with index i of the
        // value list.
        extractSearchValues(fieldList, valueList, it);
        return findCustomers(fieldList, valueList);
    }

    /**
     * Extract the search values from the URI
     * 
     * @param fieldList The field names
     * @param valueList The values to search
     * @param it The path segments
     */
    private void extractSearchValues(ArrayList<String> fieldList, ArrayList<String> valueList, Iterator<PathSegment> it)
            throws QException {
        while (it.hasNext()) {
            PathSegment searchParamSeg = it.next();
            String pathSegName = searchParamSeg.getPath();
            // Segments with any other path are ignored, and every segment named "customers"
            // contributes. Example: /customers;firstName=Ann;lastName=Lee gives fields [firstName,
            // lastName] and values [Ann, Lee], in key set order.
            if (CUSTOMERS_PATH_SEG_START.equals(pathSegName)) {
                MultivaluedMap<String, String> matrixParameters = searchParamSeg.getMatrixParameters();
                Iterator<String> it2 = matrixParameters.keySet().iterator();
                while (it2.hasNext()) {
                    String key = it2.next();
                    fieldList.add(key);
                    // Only the first value of a repeated key is used. For example
                    // firstName=Ann;firstName=Bo searches for Ann only.
                    valueList.add(matrixParameters.get(key).get(0));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        Command cmd = new QPCommand("CREATE_CUSTOMER", CommandType.CUSTOMER);
        String sanitizedCustomerJson = getSanitizedGenericCustomerJsonAsString(customer);
        cmd.setParameter("customer", sanitizedCustomerJson);
        Result result = sendCommand(cmd);
        // Unlike the other reading methods, the result is converted without passing through Jsoup.
        return JsonUtil.convert(result.getResult(), GenericCustomer.class);
    }

    private String getSanitizedGenericCustomerJsonAsString(GenericCustomer customer) {
        String customerAsString = JsonUtil.convert(customer);
        // Jsoup parses the JSON text as HTML and text() returns only its text content, which drops
        // tags, decodes entities and collapses runs of whitespace. JSON content that looks like
        // markup is altered before it is sent.
        return Jsoup.parse(customerAsString).text();
    }
    
    private String getSanitizedJson(Serializable json) {
        // The cast assumes the command result is a String; any other Serializable throws
        // ClassCastException.
        Document parse = Jsoup.parse((String)json);
        return parse.text();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        Command cmd = new QPCommand("UPDATE_CUSTOMER", CommandType.CUSTOMER);
        cmd.setParameter("customerId", customerId);
        String sanitizedCustomerJson = getSanitizedGenericCustomerJsonAsString(customer);
        cmd.setParameter("customer", sanitizedCustomerJson);
        sendCommand(cmd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteCustomer(Long customerId) throws QException {
        Command cmd = new QPCommand("DELETE_CUSTOMER", CommandType.CUSTOMER);
        cmd.setParameter("customerId", customerId);
        sendCommand(cmd);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String validateCustomer(GenericCustomer customer, String validateParam) throws QException {
        Command cmd = new QPCommand("VALIDATE_CUSTOMER", CommandType.CUSTOMER);
        // Here the customer JSON is sent without the Jsoup pass used by create and update.
        cmd.setParameter("customer", JsonUtil.convert(customer));
        cmd.setParameter("validateCustomer", validateParam);
        Result result = sendCommand(cmd);
        String sanitizedCustomer = getSanitizedJson(result.getResult());
        // The extracted text is parsed as JSON into a String value rather than returned directly.
        return JsonUtil.convert(sanitizedCustomer, String.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
        ArrayList<String> fieldList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        // grab the searchparams and add to params
        List<PathSegment> pathSegments = info.getPathSegments();
        Iterator<PathSegment> it = pathSegments.iterator();
        extractSearchValues(fieldList, valueList, it);
        return identifyCustomers(fieldList, valueList);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<GenericCustomer> identifyCustomers(ArrayList<String> fields, ArrayList<String> searchValues) throws QException {
        Command cmd = new QPCommand("IDENTIFY_CUSTOMERS", CommandType.CUSTOMER);
        cmd.setParameter("fields", fields);
        cmd.setParameter("searchValues", searchValues);
        Result result = sendCommand(cmd);
        String sanitizedCustomers = getSanitizedJson(result.getResult());
        return JsonUtil.convertArrayResult(sanitizedCustomers, GenericCustomer[].class, GenericCustomer.class);
    }
    
    private Result sendCommand(Command cmd) throws QException {
        // Proxy user data is attached before sending, so every customer command carries it.
        proxyOriginUtil.attachProxyUserDataToCommand(cmd);
        return connectionManager.sendCommand(cmd);
    }

}
