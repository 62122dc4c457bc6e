/*
 * Resolves incoming customer objects to customers held by the external customer DAO, and merges
 * updated values into existing customers. A customer with a public ID is looked up by it and must
 * exist. One with neither ID is searched for by a configured field, whose value is read from the
 * customer by reflection, and is created when nothing matches; one with only an internal ID is
 * returned as given. Merging copies non-empty string properties and the date of birth from the
 * update onto the target through reflective getters and setters.
 */
package com.raltarel.qp.calendar.controller;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class takes an incoming customer and tries to identify if this customer already exists.
 *
 */
@Component
public class CustomerResolverBean implements CustomerResolver {

    private static Logger log = LoggerFactory.getLogger(CustomerResolver.class);

    @Autowired
    CustomerExternalDao customerExternalDao;

    @Autowired
    SettingsUtil settingsUtil;

    /**
     * @see com.raltarel.qp.calendar.controller.CustomerResolver#identifyAndAssociateCustomer(com.raltarel.qp.calendar.model.Customer)
     */
    @Override
    public Customer identifyAndAssociateCustomer(Customer c) throws CalException {
        // A search is made only when both IDs are absent; a customer with an ID but no public ID
        // falls through and is returned unchanged.
        if (c.getId() == null && c.getPublicId() == null) {
            List<Customer> identifiedCustomers = identify(c);
            if (identifiedCustomers.size() == 1) {
                c = identifiedCustomers.get(0);
            } else if (identifiedCustomers.size() > 1) {
                log.warn("Identified more than one existing customer for {}, choosing first one.", c.getId() + "");
                c = identifiedCustomers.get(0);
            } else {
                // An empty match list, which identify also returns when no mapping field is
                // configured or the customer has no value for it, leads to a new customer.
                c = customerExternalDao.create(c);
            }
        } else if (c.getPublicId() != null) {
            // The public ID wins even if an internal ID is also set, and a missing match throws
            // E450 here instead of creating a customer.
            c = identifyByPublicId(c.getPublicId());
        }
        return c;
    }

    private Customer identifyByPublicId(String publicId) throws CalException {
        List<Customer> customerList = customerExternalDao.findByField("publicId", publicId);
        if (customerList != null && customerList.size() > 0) {
            return customerList.get(0);
        } else {
            throw new CalException("Could not identify Customer by public ID " + publicId, CalExceptionCode.E450);
        }
    }

    /**
     * @see com.raltarel.qp.calendar.controller.CustomerResolver#identifyAndAssociateCustomers(java.util.List<com.raltarel.qp.calendar.model.Customer>)
     */
    @Override
    public List<Customer> identifyAndAssociateCustomers(List<Customer> customers) throws CalException {
        List<Customer> identifiedList = new ArrayList<>();
        // Customers are resolved one by one in input order, so an exception part way stops the
        // loop, and customers created earlier are not undone by this method.
        for (Customer c : customers) {
            c = identifyAndAssociateCustomer(c);
            if (c != null) {
                identifiedList.add(c);
            }
        }
        // The list is returned only when every entry resolved to a non-null customer; otherwise
        // E450 is thrown after the whole loop.
        if (identifiedList.size() == customers.size()) {
            return identifiedList;
        }
        throw new CalException("At least one supplied customer object could not be identified, please check so any supplied publicIds match customField5", CalExceptionCode.E450);
    }

    private Serializable readReflectedValue(String mappingField, Customer customer) {
        Serializable value;
        try {
            // Invokes the no-argument getter named from "get" and StringUtil.capitalize of the
            // field name, and casts its result to Serializable.
            value = (Serializable) customer.getClass().getMethod("get" + StringUtil.capitalize(mappingField)).invoke(customer, (Object[]) null);
            return value;
        } catch (IllegalAccessException e) {
            log.error("Could not read reflected value for field {}: IllegalAccessException", mappingField);
        } catch (InvocationTargetException e) {
            log.error("Could not read reflected value for field {}: InvocationTargetException", mappingField);
        } catch (NoSuchMethodException e) {
            log.error("Could not read reflected value for field {}: NoSuchMethodException", mappingField);
        }
        // Any caught reflection failure is logged and yields null, which identify treats as the
        // customer having no value.
        return null;
    }

    private List<Customer> identify(Customer customer) throws CalException {
        // Two settings drive the search: the first names the property read from the incoming
        // customer, the second names the field the DAO searches.
        String internalMappingField = settingsUtil.getPublicApiToBackendCustomerMappingField();
        if (internalMappingField == null || internalMappingField.trim().length() == 0) {
            // A blank internal field turns identification off, which makes
            // identifyAndAssociateCustomer create a new customer.
            return new ArrayList<>();
        } else {
            Serializable value = readReflectedValue(internalMappingField, customer);
            String mappingField = settingsUtil.getCalendarToOrchestraCustomerMappingField();
            if (mappingField == null || mappingField.trim().length() == 0) {
                log.warn("No external mapping field specified in settings, using default value: '{}'", "cardNumber");
                // Only the external field has a default; the internal one does not.
                mappingField = "cardNumber";
            }
            if (value != null) {
                return customerExternalDao.findByField(mappingField, value);
            }
            if (log.isDebugEnabled()) {
                log.debug("Could not identify customer by mapping field {}, no value specified on customer instance.", mappingField);
            }
            return new ArrayList<>();
        }
    }

    /**
     * @see com.raltarel.qp.calendar.controller.CustomerResolver#merge(com.raltarel.qp.calendar.model.Customer,
     *      com.raltarel.qp.calendar.model.Customer)
     */
    @Override
    public void merge(Customer updatedCustomer, Customer customer) {
        // Each named property goes through the same reflective copy, so a property added here
        // needs a String getter and a String setter on Customer.
        updateStringField("firstName", updatedCustomer, customer);
        updateStringField("lastName", updatedCustomer, customer);
        updateStringField("email", updatedCustomer, customer);
        updateStringField("phone", updatedCustomer, customer);
        updateStringField("addressLine1", updatedCustomer, customer);
        updateStringField("addressLine2", updatedCustomer, customer);
        updateStringField("addressCity", updatedCustomer, customer);
        updateStringField("addressState", updatedCustomer, customer);
        updateStringField("addressZip", updatedCustomer, customer);
        updateStringField("addressCountry", updatedCustomer, customer);
        updateStringField("identificationNumber", updatedCustomer, customer);
        updateStringField("externalId", updatedCustomer, customer);
        updateStringField("custom", updatedCustomer, customer);

        // Special handling for setting dateOfBirth
        Date dateOfBirth = updatedCustomer.getDateOfBirth();
        Date otherDateOfBirth = customer.getDateOfBirth();
        // Only update dateOfBirth if not already set on customer instance or if the new value differs.
        if (dateOfBirth != null && (otherDateOfBirth == null || !dateOfBirth.equals(otherDateOfBirth))) {
            customer.setDateOfBirth(dateOfBirth);
        }
    }

    private void updateStringField(String fieldName, Customer incomingCustomer, Customer existingCustomer) {
        try {
            // Both methods are looked up on the incoming customer's class and invoked on both
            // objects, so the target must be an instance of that class.
            Method getMethod = incomingCustomer.getClass().getMethod("get" + StringUtil.capitalize(fieldName));
            Method setMethod = incomingCustomer.getClass().getMethod("set" + StringUtil.capitalize(fieldName), String.class);
            String value = (String) getMethod.invoke(incomingCustomer);
            String otherValue = (String) getMethod.invoke(existingCustomer);
            // Only set value if not null or empty and if it differs from existing value
            if (value != null && !value.equals("") && !value.equals(otherValue)) {
                setMethod.invoke(existingCustomer, value);
            }
        } catch (IllegalAccessException e) {
            // A failure for one field is logged with its name and the merge goes on with the next
            // field.
            log.error("Could not read reflected value for field {}: IllegalAccessException", fieldName);
        } catch (InvocationTargetException e) {
            log.error("Could not read reflected value for field {}: InvocationTargetException", fieldName);
        } catch (NoSuchMethodException e) {
            log.error("Could not read reflected value for field {}: NoSuchMethodException", fieldName);
        }
    }

}
