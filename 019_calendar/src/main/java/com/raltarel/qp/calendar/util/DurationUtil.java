/*
 * Computes appointment length in minutes from services and a customer count. Each service
 * contributes its base duration plus its additional-customer duration for every customer beyond
 * the first. The list overloads sum these amounts across services, and the single-service form
 * returns a Joda Minutes value.
 */
package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;

import org.joda.time.Minutes;

public class DurationUtil {

    /**
     * A null or empty customer list counts as zero customers, which adds no extra time, just as
     * one customer would.
     */
    public static int calculateTotalDuration(List<Service> services, List<Customer> customers) {
        int noOfCustomers = 0;
        if (customers != null && customers.size() > 0) {
            noOfCustomers = customers.size();
        }

        return calculateTotalDuration(services, noOfCustomers);
    }

    public static Minutes calculateTotalDuration(Service service, int numberOfCustomers) {
        int duration = 0;
        if (service != null) {
            duration += service.getDuration();
            if (numberOfCustomers > 1) {
                // Example: a base of 30, an extra 10 per customer and 3 customers give 30 + 2*10 =
                // 50 minutes.
                duration += ((numberOfCustomers - 1) * service.getAdditionalCustomerDuration());
            }
        }

        return Minutes.minutes(duration);
    }

    public static int calculateTotalDuration(List<Service> services, int numberOfCustomers) {
        int duration = 0;

        // A null service list, like a null single service, contributes 0 minutes.
        if (services != null) {
            for (Service s : services) {
                duration += calculateTotalDuration(s, numberOfCustomers).getMinutes();
            }
        }
        return duration;
    }

}
