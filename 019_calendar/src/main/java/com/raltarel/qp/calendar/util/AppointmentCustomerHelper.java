package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppointmentCustomerHelper {
    private static final Logger log = LoggerFactory.getLogger(AppointmentCustomerHelper.class);

    @Autowired
    CustomerExternalDao customerExternalDao;

    @Autowired
    AppointmentDao appointmentDao;

    /**
     * Largest number of customer IDs sent to the customer service in one findByIds call.
     */
    public final static int MAX_CUSTOMERS_PER_REQUEST = 400;

    /**
     * Enrich multiple Appointment objects with Customers based on the Customer IDs stored within
     * each Appointment. Retrieves all Customers that an Appointment is connected to and adds a list
     * of Customer Objects to returned AppointmentDTO. Will call customer service once per
     * MAX_CUSTOMERS_PER_REQUEST customers needed to be retrieved.
     * @param appointmentList with Appointment objects to enrich with Customers
     * @return List of enriched Appointments
     * @throws CalException in case of database error
     */
    public List<AppointmentDTO> enrichWithCustomers(List<Appointment> appointmentList) throws CalException {
        // Customer IDs are held as Integer here but as Long keys in customersMap and
        // customerIdList, so every lookup below goes through longValue().
        Map<Long, List<Integer>> apptToCustomerIdsMap = new HashMap<>();

        List<Long> customerIdList = new ArrayList<>();
        List<Long> appointmentIdList = new ArrayList<>();
        List<AppointmentDTO> outList = new ArrayList<>();
        Map<Long, Customer> customersMap = new HashMap<>();
        // Blocking appointments are left out of the database lookup, so they never get an entry in
        // apptToCustomerIdsMap and come out as plain DTOs.
        for(Appointment a : appointmentList) {
            if(!a.getBlocking()) {
                appointmentIdList.add(a.getId());
            }
        }
        // Retrieve useful IDs from database
        List<Object[]> appointmentCustomerIdRows = appointmentDao.getCustomerIdsForAppointmentsByIds(appointmentIdList);
        for(Object[] row : appointmentCustomerIdRows) {
            // Row layout is [appointment id, customer id]. Both go through Number so any numeric
            // column type the query returns can be read. The customer ID is narrowed to int.
            Long apptId = ((Number) row[0]).longValue();
            Integer customerId = ((Number) row[1]).intValue();
            if(!apptToCustomerIdsMap.containsKey(apptId)) {
                apptToCustomerIdsMap.put(apptId, new ArrayList<Integer>());
            }
            apptToCustomerIdsMap.get(apptId).add(customerId);
            // Keeps each customer ID once. The batch split and the size comparison in
            // notAllCustomersWereFoundAndAddedToMap both rely on there being no duplicates. The
            // contains check is linear, so this step is quadratic in the number of distinct IDs.
            if(!customerIdList.contains(customerId.longValue())) {
                customerIdList.add(customerId.longValue());
            }
        }
        // Retrieve customers from customer svc and put each customer in map of customerobject per id
        if(customerIdList != null && customerIdList.size() > 0) {
            try {
                // Example: 950 distinct IDs give the batches [0,400), [400,800) and [800,950),
                // which is three calls to the customer service.
                for (int i = 0; i < customerIdList.size(); i+=MAX_CUSTOMERS_PER_REQUEST) {
                    int lastIdIndex = i + MAX_CUSTOMERS_PER_REQUEST;
                    if(lastIdIndex > customerIdList.size()) {
                        lastIdIndex = customerIdList.size();
                    }
                    // subList is a view backed by customerIdList. The list is not modified until
                    // every batch has been sent.
                    List<Long> idSubset = customerIdList.subList(i, lastIdIndex);
                    addCustomersToMap(idSubset, customersMap);
                }
                if (notAllCustomersWereFoundAndAddedToMap(customerIdList, customersMap)) {
                    // Removes the found IDs in place, so the warning lists only the missing ones.
                    // customerIdList is not read again after this.
                    customerIdList.removeAll(customersMap.keySet());
                    logMultipleCustomerRetrievalFailure(customerIdList);
                }
            } catch (Exception e) {
                logMultipleCustomerRetrievalFailure(customerIdList);
            }
        }

        // For each appointment, retrieve all Customer objects from map and add them to returned dto
        for(Appointment appt : appointmentList) {
            if(apptToCustomerIdsMap.containsKey(appt.getId())) {
                List<Customer> apptmtCustomers = new ArrayList<Customer>();
                for (Integer customerId : apptToCustomerIdsMap.get(appt.getId())) {
                    if (customersMap.containsKey(customerId.longValue())) {
                        Customer customerItem = customersMap.get(customerId.longValue());
                        apptmtCustomers.add(customerItem);
                    } else {
                        // A customer missing from the map is logged and skipped. The appointment
                        // still gets a DTO with the customers that were found.
                        logEnrichmentFault(appt.getId(), customerId);
                    }
                }
                outList.add(new AppointmentConverter().convert(appt, apptmtCustomers));
            } else {
                // Appointments without customer rows get a DTO with no customer list set.
                outList.add(new AppointmentDTO(appt));
            }
        }
        return outList;
    }

    private boolean notAllCustomersWereFoundAndAddedToMap(List<Long> customerIdList, Map<Long, Customer> customersMap) {
        return customerIdList.size() != customersMap.size();
    }

    private void logMultipleCustomerRetrievalFailure(List<Long> customerIdList) {
        log.warn("Unable to find customers with IDs " + customerIdList + ". Is the customer service running and configured correctly?");
    }

    /**
     * Adds customer objects for given ids to given map.
     * Entry in map will be customerId->Customer object.
     * @param customerIds
     * @param customersMap
     * @throws CalException
     */
    public void addCustomersToMap(List<Long> customerIds, Map<Long, Customer> customersMap) throws CalException {
        List<Customer> customers = customerExternalDao.findByIds(customerIds);
        if(customers != null && customers.size() > 0) {
            for(Customer c : customers) {
                customersMap.put(c.getId(), c);
            }
        }
    }

    /**
     * Looks up IDs of customers connected to given appointment and retrieves Customer objects.
     * Enriches appointment with those Customers and returns a corresponding AppointmentDTO.
     * @param appt Appointment to enrich
     * @return AppointmentDTO
     */
    public AppointmentDTO enrichWithCustomer(final Appointment appt) throws CalException {
        // Cannot retrieve customers from blocking or appointments without customers
        if(appt.getBlocking() || appt.getCustomers() == null) {
            return new AppointmentDTO(appt);
        }
        List<Customer> customerList = new ArrayList<Customer>();
        for (Integer customerId : appt.getCustomers()) {
            try {
                Customer c = customerExternalDao.findById(customerId.longValue());
                if (c != null) {
                    customerList.add(c);
                } else {
                    logEnrichmentFault(appt.getId(), customerId);
                }
            } catch (Exception e) {
                logEnrichmentFault(appt.getId(), customerId);
            }
        }
        return new AppointmentConverter().convert(appt, customerList);
    }

    private void logEnrichmentFault(Long appointmentId, Integer customerId) {
        log.warn("Could not enrich customer with qpId {} to Appointment with id {}. Does customer object still exist in customer table?",
                customerId, appointmentId);
    }

    protected void setCustomerExternalDao(CustomerExternalDao customerExternalDao) {
        this.customerExternalDao = customerExternalDao;
    }

    public void setAppointmentDao(AppointmentDao appointmentDao) {
        this.appointmentDao = appointmentDao;
    }
}
