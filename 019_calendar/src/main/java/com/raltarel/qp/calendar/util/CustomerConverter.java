/*
 * Translates customers in both directions between the REST client model QPGenericCustomer and the
 * local Customer model. Inbound, the id, names and public id are copied directly, then a fixed
 * list of keys is read from the generic property map. Each key goes through a switch that casts
 * strings, parses dates or widens numbers. Outbound, each non-null Customer field is written back
 * as a property. merge copies names, card number and all properties from one generic customer onto
 * another.
 */
package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.rest.client.model.QPGenericCustomer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerConverter {

    Logger log = LoggerFactory.getLogger(CustomerConverter.class);

    /**
     * Returns null for null input. The id is copied first because the date parsing in readProperty
     * uses it in its error log.
     */
    public Customer convert(QPGenericCustomer qpCust) {
        if (qpCust == null)
            return null;

        Customer customer = new Customer();

        customer.setId(qpCust.getId());
        customer.setFirstName(qpCust.getFirstName());
        customer.setLastName(qpCust.getLastName());
        // This value is overwritten at the publicId case in readProperty if the property map holds
        // a String under that key.
        customer.setPublicId(qpCust.getPublicId());

        Map<String, Object> properties = qpCust.getProperties();
        // Each key here must have a matching case in readProperty; a key without one is passed
        // through and silently ignored.
        String[] stringBasedFields = { "address1", "address2", "phoneNumber", "email", "externalId", "city", "state", "country", "postalCode",
                "identificationNumber", "publicId", "created", "updated", "dateOfBirth" , "qpId", "custom"};
        for (String propertyKey : stringBasedFields) {
            readProperty(customer, properties, propertyKey);
        }

        return customer;
    }

	/**
	 * For string keys, an absent or non-String value leaves the field untouched. Date keys always
	 * call their setter, possibly with null.
	 */
	private void readProperty(Customer customer, Map<String, Object> properties, String propertyKey) {
		Date temp;
		switch(propertyKey){
		case "address1": 
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressLine1((String)properties.get(propertyKey));
			break;
		case "address2":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressLine2((String)properties.get(propertyKey));
			break;
		case "phoneNumber":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setPhone((String)properties.get(propertyKey));
			break;
		case "email":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setEmail((String)properties.get(propertyKey));
			break;
		case "externalId":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setExternalId((String)properties.get(propertyKey));
			break;
		case "city":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressCity((String)properties.get(propertyKey));
			break;
		case "state":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressState((String)properties.get(propertyKey));
			break;
		case "country":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressCountry((String)properties.get(propertyKey));
			break;
		case "postalCode":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setAddressZip((String)properties.get(propertyKey));
			break;
		case "identificationNumber":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setIdentificationNumber((String)properties.get(propertyKey));
			break;
		case "publicId":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setPublicId((String)properties.get(propertyKey));
			break;
		case "custom":
			if(isNonNullStringProperty(properties, propertyKey)) customer.setCustom((String)properties.get(propertyKey));
			break;

			
		case "created":
			temp = parsePropertyToDate(customer.getId(), properties, propertyKey);
			customer.setCreated(temp);
			break;
		case "updated":
			temp = parsePropertyToDate(customer.getId(), properties, propertyKey);
			customer.setUpdated(temp);
			break;

		case "dateOfBirth":
			temp = parsePropertyToDate(customer.getId(), properties, propertyKey);
			customer.setDateOfBirth(temp);
			break;

		case "qpId":
			// Any Number is accepted: Integer 7 and Long 7 both give 7L. A String such as "7" is
			// rejected and only logged at debug level.
			if(properties.containsKey(propertyKey) && properties.get(propertyKey) != null && properties.get(propertyKey) instanceof Number){
				customer.setQpId(((Number)properties.get(propertyKey)).longValue());
			} else {
				if(log.isDebugEnabled()) log.debug("Could not set qpId from QPGenericCustomer, either did not exist or was of invalid type: {}. Note that this is perfectly normal if running in INTEGRATED mode.", (properties.get(propertyKey) != null ? properties.get(propertyKey).getClass().getSimpleName() : "null"));
			}

			break;						
		}
		
	}

	/**
	 * Long and Integer values are read as epoch milliseconds and a Date is returned as is. Strings
	 * are parsed with TimeUtil, and any other type yields null. A Throwable raised inside the try
	 * is logged with the customer id and turned into null.
	 */
	private Date parsePropertyToDate(Long customerId, Map<String, Object> properties, String propertyKey) {
		Date temp;
		if(!properties.containsKey(propertyKey)){
			return null;
		}
		Serializable dateTime = (Serializable)properties.get(propertyKey);
		try {
			if(dateTime == null) {
				return null;
			} else if(dateTime instanceof Long) {
				temp = new Date((Long)dateTime);				
			} else if(dateTime instanceof Integer) {
                temp = new Date(((Integer)dateTime).longValue());				
			} else if(dateTime instanceof Date) {
				temp = (Date)dateTime;
			} else if(dateTime instanceof String) {
                String dateTimeAsString = ((String) dateTime).trim();
                // Blank strings give null. A ten-character string is treated as a date with no
                // time, so noon is appended before the server date-time parse. Longer strings go
                // to the general parser.
                if (dateTimeAsString.length() <= 0) return null;
                else if (dateTimeAsString.length() == 10)
                    temp = TimeUtil.parseToServerDateTime(dateTimeAsString + "T12:00:00").toDate();
                else temp = TimeUtil.parseToDateTime(dateTimeAsString).toDate();
			} else {
				return null;
			}
		} catch (Throwable t) {
			log.error("Failed to parse property " + propertyKey + " with value " + dateTime + ", for customer with id " + customerId + " Message:" + t.getMessage());
			temp = null;
		}
		return temp;
	}

	private boolean isNonNullStringProperty(Map<String, Object> properties, String propertyKey) {
		// A null value fails the instanceof test, so both null values and non-String values return
		// false.
		return (properties.containsKey(propertyKey) && properties.get(propertyKey) instanceof String);
	}

    /**
     * Null elements are skipped, so the result can be shorter than the input; the order is kept.
     */
    public List<Customer> convertList(List<QPGenericCustomer> qpCustList) {
        List<Customer> customerList = new ArrayList<Customer>();
        for (QPGenericCustomer qpCustomer : qpCustList) {
            if (qpCustomer != null) customerList.add(convert(qpCustomer));
        }
        return customerList;
    } 

    /**
     * This is the reverse direction. The id is set only when present, and externalId serves as
     * both card number and the externalId property.
     */
    public QPGenericCustomer convert(Customer c) {

        QPGenericCustomer qpCust = new QPGenericCustomer();
        if (c.getId() != null) qpCust.setId(c.getId());

        qpCust.setFirstName(c.getFirstName());

        qpCust.setLastName(c.getLastName());

        qpCust.setCardNumber(c.getExternalId());

        // An exception from setProperty stops the remaining properties. Those already set are
        // kept, and the partly filled object is still returned.
        try {
        	if(c.getQpId() != null) qpCust.setProperty("qpId", c.getQpId());
            
            if (c.getAddressLine1() != null) qpCust.setProperty("address1",     c.getAddressLine1());
            if (c.getAddressLine2() != null) qpCust.setProperty("address2",     c.getAddressLine2());
            if (c.getAddressCity() != null)  qpCust.setProperty("city",         c.getAddressCity());
            // The birth date is stored as a formatted string, while created and updated are stored
            // as Date objects; the inbound date parser accepts both forms.
            if (c.getDateOfBirth() != null)    qpCust.setProperty("dateOfBirth", TimeUtil.formatToDate(c.getDateOfBirth()));
            if (c.getAddressState() != null) qpCust.setProperty("state",        c.getAddressState());
            if (c.getAddressZip() != null)   qpCust.setProperty("postalCode",   c.getAddressZip());
            if (c.getAddressCountry() != null) qpCust.setProperty("country",    c.getAddressCountry());
            // The email is written under two keys, email and customField4, with the same value.
            if (c.getEmail() != null) {
                qpCust.setProperty("email",             c.getEmail());
                qpCust.setProperty("customField4",   c.getEmail());
            }
            if (c.getPhone() != null)        qpCust.setProperty("phoneNumber",      c.getPhone());
            if (c.getCustom() != null)        qpCust.setProperty("custom",          c.getCustom());
            if (c.getIdentificationNumber() != null)        qpCust.setProperty("identificationNumber",      c.getIdentificationNumber());
            if (c.getExternalId() != null) qpCust.setProperty("externalId",           c.getExternalId());
            // The public id is likewise duplicated under publicId and customField5.
            if (c.getPublicId() != null) {
                qpCust.setProperty("publicId", c.getPublicId());
                qpCust.setProperty("customField5", c.getPublicId());
            }
            if (c.getCreated() != null)      qpCust.setProperty("created", c.getCreated());
            if (c.getUpdated() != null)      qpCust.setProperty("updated", c.getUpdated());
        } catch (Exception e) {
            log.warn("An exception occured when setting custom fields on a QPCustomer instance: {}", e.getMessage());
        }

        return qpCust;
    }

	/**
	 * The names and card number on the target are overwritten even when the source values are
	 * null. Properties are copied one by one, a failing one is logged and skipped, and target
	 * properties missing from the source stay as they were.
	 */
	public void merge(QPGenericCustomer from, QPGenericCustomer to) {
		to.setFirstName(from.getFirstName());
		to.setLastName(from.getLastName());
		to.setCardNumber(from.getCardNumber());
		
		Map<String, Object> properties = from.getProperties();
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			try {
				to.setProperty(property.getKey(), property.getValue());
			} catch (Exception e) {
				log.warn("Error merging customer objects, could not transfer property {} with value {}", property.getKey(), property.getValue());
			}
		}
		
	}    
}
