/*
 * Drives /v1/appointments through the endpoint bean of a running back end. It covers creation and
 * listing in UTC, reads by id and by public id, update and history, blocking appointments without
 * a branch, the audit of quoted titles, and the refusals of bad input. All cases share one branch
 * in Europe/Stockholm. Dates are in June of next year, so they are never in the past, and each
 * case uses its own day. Every call goes through app.request with a bean from endpoint(), which
 * sets the UriInfo first.
 */
package com.raltarel.qp.calendar.rest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.AuditEventDTO;
import com.raltarel.qp.testsupport.CalendarWebApp;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /v1/appointments of the back end as its web.xml joins the Spring context, on an in-memory H2 database. */
public class AppointmentEndpointTest {

    /**
     * Computed once when the class loads.
     */
    private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    static CalendarWebApp app;
    static Branch branch;

    @BeforeClass
    public static void start() throws Exception {
        JaxRsResponses.install();
        app = new CalendarWebApp("appointments");
        branch = new Branch();
        branch.setName("Harbour");
        branch.setTimeZone("Europe/Stockholm");
        branch = app.bean(BranchDao.class).create(branch);
    }

    @AfterClass
    public static void stop() {
        JaxRsResponses.uninstall();
        app.close();
    }

    @Test
    public void aCreatedAppointmentIsListedInUtc() throws Exception {
        // The times carry no zone and are taken at the branch, where June is UTC+02:00.
        Response created = app.request(() -> endpoint().create(appointment(branch, NEXT_YEAR + "-06-10T10:00", NEXT_YEAR + "-06-10T10:30")));
        assertEquals(200, created.getStatus());

        Map<?, ?> list = (Map<?, ?>) app.request(() -> endpoint().listAll()).getEntity();
        List<?> appointments = (List<?>) list.get("appointmentList");
        assertEquals(1, appointments.size());
        // Status 0 sent with create comes back as 20.
        assertEquals(20, (int) ((AppointmentDTO) appointments.get(0)).getStatus());
        // 10:00 in Stockholm summer time is 08:00 UTC, which the listing must show.
        assertTrue(((AppointmentDTO) appointments.get(0)).getStart(), ((AppointmentDTO) appointments.get(0)).getStart().contains("T08:00"));
    }

    @Test
    public void anAppointmentIsReadBackByIdAndPublicIdUpdatedAndListedInItsHistory() throws Exception {
        Map<?, ?> created = (Map<?, ?>) app.request(() -> endpoint().create(appointment(branch, NEXT_YEAR + "-06-12T09:00", NEXT_YEAR + "-06-12T09:30"))).getEntity();
        // The id is read through Number because the map does not fix its boxed type.
        Long id = ((Number) created.get("id")).longValue();
        Map<?, ?> byId = (Map<?, ?>) ((Map<?, ?>) app.request(() -> endpoint().findById(id)).getEntity()).get("appointment");
        // blocking was never set on the DTO and reads back false.
        assertEquals(false, byId.get("blocking"));
        Map<?, ?> byPublicId = (Map<?, ?>) app.request(() -> endpoint().findByPublicId((String) created.get("publicId"))).getEntity();
        assertEquals(created.get("id"), ((Map<?, ?>) byPublicId.get("appointment")).get("id"));

        AppointmentDTO change = appointment(branch, NEXT_YEAR + "-06-12T11:00", NEXT_YEAR + "-06-12T11:30");
        change.setTitle("Moved");
        // update returns the changed appointment as a map, carrying the new title.
        assertEquals("Moved", ((Map<?, ?>) app.request(() -> endpoint().update(id, change)).getEntity()).get("title"));
        // the creation and the change
        assertEquals(2, ((List<?>) ((Map<?, ?>) app.request(() -> endpoint().getAppointmenthistoryById(id)).getEntity()).get("history")).size());
    }

    @Test
    public void aBlockingAppointmentWithoutBranchIsMoved() throws Exception {
        // A blocking appointment may be created without a branch, unlike the plain one that the
        // refusal case sends.
        AppointmentDTO blocking = appointment(null, NEXT_YEAR + "-06-14T09:00", NEXT_YEAR + "-06-14T09:30");
        blocking.setBlocking(true);
        Long id = ((Number) ((Map<?, ?>) app.request(() -> endpoint().create(blocking)).getEntity()).get("id")).longValue();
        // The moved times carry seconds, milliseconds and an explicit +0000 offset, a fuller
        // format than the one creation uses.
        AppointmentDTO moved = appointment(null, NEXT_YEAR + "-06-14T10:00:00.000+0000", NEXT_YEAR + "-06-14T10:30:00.000+0000");
        moved.setBlocking(true);
        try {
            // The delete in finally runs even when this assertion fails.
            assertEquals(200, app.request(() -> endpoint().update(id, moved)).getStatus());
        } finally {
            // another case counts the appointments
            app.request(() -> endpoint().deleteById(id));
        }
    }

    @Test
    public void aTitleWithQuotesIsAuditedAsReadableJson() throws Exception {
        AppointmentDTO quoted = appointment(branch, NEXT_YEAR + "-06-13T09:00", NEXT_YEAR + "-06-13T09:30");
        // The quotes in the title must survive the audit as escaped JSON.
        quoted.setTitle("Talk about \"Home\" loan");
        Long id = ((Number) ((Map<?, ?>) app.request(() -> endpoint().create(quoted)).getEntity()).get("id")).longValue();
        List<?> history = (List<?>) ((Map<?, ?>) app.request(() -> endpoint().getAppointmenthistoryById(id)).getEntity()).get("history");
        // The change is read before the delete and parsed afterwards.
        String change = ((AuditEventDTO) history.get(0)).getChange();
        // another case counts the appointments
        app.request(() -> endpoint().deleteById(id));
        // Parsing the change with Jackson only succeeds on valid JSON. The title under after must
        // equal the one sent, quotes included.
        assertEquals("Talk about \"Home\" loan", new ObjectMapper().readTree(change).get("after").get("title").asText());
    }

    @Test
    public void appointmentsWithoutBranchBackwardsInThePastOrOverMidnightAreRefused() throws Exception {
        assertRefused("error.cannot.create.appointment.without.branch", appointment(null, NEXT_YEAR + "-06-11T10:00", NEXT_YEAR + "-06-11T11:00"));
        assertRefused("error.cannot.create.appointment.start.after.end", appointment(branch, NEXT_YEAR + "-06-11T10:00", NEXT_YEAR + "-06-11T09:00"));
        // 2001 is always in the past, so only the past check can refuse this one.
        assertRefused("error.cannot.create.appointment.past", appointment(branch, "2001-06-11T10:00", "2001-06-11T11:00"));
        // 23:00 to 01:00 crosses midnight; this is the only appointment in these cases that
        // carries a service.
        AppointmentDTO overnight = appointment(branch, NEXT_YEAR + "-06-11T23:00", NEXT_YEAR + "-06-12T01:00");
        Service service = new Service();
        service.setName("Loans");
        overnight.setServices(Collections.singletonList(service));
        assertRefused("spanning multiple dates", overnight);
        // An id far beyond anything these cases create must give 404 on delete.
        assertEquals(404, app.request(() -> endpoint().deleteById(987654L)).getStatus());
    }

    /**
     * Checks both the 400 status and that the entity, as text, contains the given fragment.
     */
    private static void assertRefused(String reason, AppointmentDTO appointment) throws Exception {
        Response response = app.request(() -> endpoint().create(appointment));
        assertEquals(400, response.getStatus());
        assertTrue(String.valueOf(response.getEntity()), String.valueOf(response.getEntity()).contains(reason));
    }

    private static AppointmentEndpoint endpoint() {
        AppointmentEndpoint endpoint = app.bean(AppointmentEndpoint.class);
        // The UriInfo is set on every call to endpoint(), so every request runs with it set.
        endpoint.setUriInfo(CalendarWebApp.uriInfo());
        return endpoint;
    }

    private static AppointmentDTO appointment(Branch at, String start, String end) {
        AppointmentDTO dto = new AppointmentDTO();
        dto.setTitle("Visit");
        dto.setBranch(at);
        dto.setStart(start);
        dto.setEnd(end);
        // Every DTO starts with status 0; the listing case shows that creation turns it into 20.
        dto.setStatus(0);
        return dto;
    }
}
