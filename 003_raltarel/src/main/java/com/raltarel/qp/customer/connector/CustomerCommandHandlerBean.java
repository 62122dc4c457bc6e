/*
 * Dispatches customer commands by name to CustomerServiceTransformer and returns the results as
 * QPResults, JSON where there is data. Each operation accepts a short and a long command name.
 * Find and identify take parallel fields and searchValues lists, and search takes one text under
 * searchValues. Create and update convert the customer parameter to GenericCustomer, and update,
 * delete and get read customerId. Any other name throws QException E1210.
 */
package com.raltarel.qp.customer.connector;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CustomerCommandHandlerBean implements CustomerCommandHandler {

    @EJB
    CustomerServiceTransformer customerServiceTransformer;

    @Override
    public Result handleCommand(Command cmd, Object caller) throws QException {

        Long customerId = null;
        QPResult qpResult;
        GenericCustomer genericCustomer;

        // String switch matching is exact and case-sensitive, so find or Find falls through to
        // default.
        switch (cmd.getCommand()) {

        // Find command has the parameters fields and searchValues set in the Command parameters.
        case "FIND":
        case "FIND_CUSTOMERS":
            // Unchecked casts: both parameters must be ArrayLists of strings, otherwise a
            // ClassCastException is thrown here or when elements are read.
            ArrayList<String> fields = (ArrayList<String>) cmd.getParameter("fields");
            ArrayList<String> searchvalues = (ArrayList<String>) cmd.getParameter("searchValues");

            List<GenericCustomer> customers = customerServiceTransformer.findCustomers(fields, searchvalues);
            qpResult = new QPResult(JsonUtil.convert(customers), ResultType.JSON);
            break;

        case "SEARCH_CUSTOMERS":
            // Here searchValues holds a single String, unlike the list it holds for FIND.
            String searchText = (String) cmd.getParameter("searchValues");

            List<GenericCustomer> searchResults = customerServiceTransformer.searchCustomers(searchText);
            return new QPResult(JsonUtil.convert(searchResults), ResultType.JSON);

        case "IDENTIFY":
        case "IDENTIFY_CUSTOMERS":
            // Identify command has the parameters fields and searchValues set in the Command parameters.
            ArrayList<String> identifyFields = (ArrayList<String>) cmd.getParameter("fields");
            ArrayList<String> identifySearchValues = (ArrayList<String>) cmd.getParameter("searchValues");

            List<GenericCustomer> identifiedCustomers = customerServiceTransformer.identifyCustomers(identifyFields, identifySearchValues);

            return new QPResult(JsonUtil.convert(identifiedCustomers), ResultType.JSON);

        case "CREATE":
        case "CREATE_CUSTOMER":
            // The customer parameter is converted to GenericCustomer before creation; the result
            // carries the id and public id the transformer copied onto it.
            genericCustomer = customerServiceTransformer.createCustomer(JsonUtil.convert(cmd.getParameter("customer"), GenericCustomer.class));

            qpResult = new QPResult(JsonUtil.convert(genericCustomer), ResultType.JSON);
            break;

        case "UPDATE":
        case "UPDATE_CUSTOMER":
            customerId = getCustomerId(cmd);
            customerServiceTransformer.updateCustomer(customerId, JsonUtil.convert(cmd.getParameter("customer"), GenericCustomer.class));

            // Update and delete return an empty result without the JSON result type.
            qpResult = new QPResult("");
            break;

        case "DELETE":
        case "DELETE_CUSTOMER":
            customerId = getCustomerId(cmd);
            customerServiceTransformer.deleteCustomer(customerId);

            qpResult = new QPResult("");
            break;

        case "GET":
        case "GET_CUSTOMER":
            customerId = getCustomerId(cmd);
            genericCustomer = customerServiceTransformer.getCustomer(customerId);

            qpResult = new QPResult(JsonUtil.convert(genericCustomer), ResultType.JSON);
            break;

        default:
            throw new QException(QExceptionCode.E1210, new String[] { "Unknown command, only FIND, CREATE, UPDATE, DELETE and VALIDATE are supported." });
        }
        return qpResult;
    }

    /**
     * Accepts either Integer or Long, so Integer 42 becomes 42L. Null passes through as null, and
     * any other type throws ClassCastException.
     */
    protected Long getCustomerId(Command cmd) {
        Serializable id = cmd.getParameter("customerId");
        Long customerId = null;
        if (id instanceof Integer) {
            customerId = new Long(((Integer) id).intValue());
        } else {
            customerId = (Long) id;
        }
        return customerId;
    }

    /**
     * Lets the transformer be set without container injection.
     */
    public void setCustomerServiceTransformer(CustomerServiceTransformer customerServiceTransformer) {
        this.customerServiceTransformer = customerServiceTransformer;
    }
}
