/*
 * Creates a reservation through the internal appointment endpoint and confirms it with a title
 * through the version 2 public branch endpoint. It then reads the reservation back through the
 * version 1 public appointment endpoint. The public id returned by create is the only link between
 * the three calls. JaxRsResponses is installed before the app starts and removed before it closes.
 */
package com.raltarel.qp.calendar.rest.pub;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.MultiCustomerBookingInformationDTO;
import com.raltarel.qp.calendar.rest.pub.v2.PubBranchEndpointV2;
import com.raltarel.qp.calendar.rest.server.AppointmentEndpoint;
import com.raltarel.qp.testsupport.CalendarWebApp;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The public API /api/v1 and /api/v2 of the back end as its web.xml joins the Spring context. */
public class PubAppointmentEndpointTest {

    static CalendarWebApp app;

    @BeforeClass
    public static void start() throws Exception {
        JaxRsResponses.install();
        app = new CalendarWebApp("public_api");
    }

    @AfterClass
    public static void stop() {
        JaxRsResponses.uninstall();
        app.close();
    }

    @Test
    public void aReservationConfirmedThroughVersion2ReadsBackThroughVersion1() throws Exception {
        Branch branch = new Branch();
        branch.setName("Harbour");
        branch.setTimeZone("Europe/Stockholm");
        AppointmentDTO reservation = new AppointmentDTO();
        reservation.setBranch(app.bean(BranchDao.class).create(branch));
        // Next year keeps the times in the future; the date ends with T so that only the clock
        // time is appended.
        String day = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-03-04T";
        reservation.setStart(day + "10:00");
        reservation.setEnd(day + "10:20");
        // The reservation goes in with status 10 and must read back with 20 after confirmation.
        reservation.setStatus(10);
        // The create response's entity is a map, and its publicId names the reservation in both
        // public calls.
        String publicId = (String) ((Map<?, ?>) app.request(() -> with(app.bean(AppointmentEndpoint.class)).create(reservation)).getEntity()).get("publicId");

        MultiCustomerBookingInformationDTO booking = new MultiCustomerBookingInformationDTO();
        booking.setTitle("Mortgage talk");
        // The confirmation carries an empty customer list, so it is checked without customers.
        booking.setCustomers(new ArrayList<Customer>());
        assertEquals(200, app.request(() -> with(app.bean(PubBranchEndpointV2.class)).confirmAppointmentReservation(publicId, booking)).getStatus());

        Map<?, ?> read = (Map<?, ?>) ((Map<?, ?>) app.request(() -> with(app.bean(PubAppointmentEndpoint.class)).getAppointment(publicId)).getEntity()).get("appointment");
        assertEquals("Mortgage talk", read.get("title"));
        assertEquals(20, ((Number) read.get("status")).intValue());
    }

    /** The endpoint with the UriInfo that Jersey injects. */
    private static <T> T with(T endpoint) throws Exception {
        // setUriInfo is found by reflection on the runtime class, so this works for any endpoint
        // that declares it as a public method.
        endpoint.getClass().getMethod("setUriInfo", UriInfo.class).invoke(endpoint, CalendarWebApp.uriInfo());
        return endpoint;
    }
}
