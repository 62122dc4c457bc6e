package com.raltarel.qp.calendar.rest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.SimpleThreadScope;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** /v1/appointments of the back end's Spring context (calendar-context.xml) on an in-memory H2 database. */
public class AppointmentEndpointTest {

    private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    static GenericXmlApplicationContext ctx;
    static Branch branch;

    @BeforeClass
    public static void start() throws Exception {
        JaxRsResponses.install();
        // the agent's tests leave their shared cache manager running; the back end's context shares the one it finds
        CacheManager.create().shutdown();
        ctx = new GenericXmlApplicationContext();
        ctx.load("classpath:calendar-context.xml");
        ctx.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
                .addPropertyValue("url", "jdbc:h2:mem:appointments;DB_CLOSE_DELAY=-1").addPropertyValue("username", "sa").getBeanDefinition());
        ctx.getBeanFactory().registerScope("request", new SimpleThreadScope());
        ctx.refresh();
        branch = new Branch();
        branch.setName("Harbour");
        branch.setTimeZone("Europe/Stockholm");
        branch = ctx.getBean(BranchDao.class).create(branch);
    }

    @AfterClass
    public static void stop() {
        JaxRsResponses.uninstall();
        ctx.close();
    }

    @Test
    public void aCreatedAppointmentIsListedInUtc() throws Exception {
        Response created = endpoint().create(appointment(branch, NEXT_YEAR + "-06-10T10:00", NEXT_YEAR + "-06-10T10:30"));
        assertEquals(200, created.getStatus());

        Map<?, ?> list = (Map<?, ?>) endpoint().listAll().getEntity();
        List<?> appointments = (List<?>) list.get("appointmentList");
        assertEquals(1, appointments.size());
        assertEquals(20, (int) ((AppointmentDTO) appointments.get(0)).getStatus());
        assertTrue(((AppointmentDTO) appointments.get(0)).getStart(), ((AppointmentDTO) appointments.get(0)).getStart().contains("T08:00"));
    }

    @Test
    public void appointmentsWithoutBranchBackwardsInThePastOrOverMidnightAreRefused() throws Exception {
        assertRefused("error.cannot.create.appointment.without.branch", appointment(null, NEXT_YEAR + "-06-11T10:00", NEXT_YEAR + "-06-11T11:00"));
        assertRefused("error.cannot.create.appointment.start.after.end", appointment(branch, NEXT_YEAR + "-06-11T10:00", NEXT_YEAR + "-06-11T09:00"));
        assertRefused("error.cannot.create.appointment.past", appointment(branch, "2001-06-11T10:00", "2001-06-11T11:00"));
        AppointmentDTO overnight = appointment(branch, NEXT_YEAR + "-06-11T23:00", NEXT_YEAR + "-06-12T01:00");
        Service service = new Service();
        service.setName("Loans");
        overnight.setServices(Collections.singletonList(service));
        assertRefused("spanning multiple dates", overnight);
        assertEquals(404, endpoint().deleteById(987654L).getStatus());
    }

    private static void assertRefused(String reason, AppointmentDTO appointment) throws Exception {
        Response response = endpoint().create(appointment);
        assertEquals(400, response.getStatus());
        assertTrue(String.valueOf(response.getEntity()), String.valueOf(response.getEntity()).contains(reason));
    }

    private static AppointmentEndpoint endpoint() {
        AppointmentEndpoint endpoint = ctx.getBean(AppointmentEndpoint.class);
        endpoint.setUriInfo((UriInfo) Proxy.newProxyInstance(AppointmentEndpointTest.class.getClassLoader(),
                new Class<?>[] { UriInfo.class }, (p, m, a) -> new MultivaluedHashMap<String, String>()));
        return endpoint;
    }

    private static AppointmentDTO appointment(Branch at, String start, String end) {
        AppointmentDTO dto = new AppointmentDTO();
        dto.setTitle("Visit");
        dto.setBlocking(false);
        dto.setBranch(at);
        dto.setStart(start);
        dto.setEnd(end);
        dto.setStatus(0);
        return dto;
    }
}
