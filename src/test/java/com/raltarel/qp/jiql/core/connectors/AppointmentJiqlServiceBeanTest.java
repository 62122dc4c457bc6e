/*
 * Tests the agent's appointment REST service against a fake central. Before each test the agent is
 * reset, and the appointment manager's connection to central is swapped for a proxy that records
 * every command sent and answers with the sent appointment under id 501. After each test the real
 * connection is put back and the branch's appointments are deleted, so one test's appointments
 * never show up in the next. Appointments from central are fed in as CREATE_APPOINTMENT events
 * handed to the sync manager.
 */
package com.raltarel.qp.jiql.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.rest.AppointmentService;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.jiql.core.appointment.AppointmentSyncManager;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManagerBean;
import com.raltarel.qp.testsupport.AgentContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.support.GenericXmlApplicationContext;

/** The agent's appointment REST API (/appointment): appointments central pushed to the branch, and new ones booked through central. */
public class AppointmentJiqlServiceBeanTest {

    /**
     * Commands the fake central received, in order. JUnit makes a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<Command> toCentral = new ArrayList<>();
    private GenericXmlApplicationContext agent;
    private AppointmentService rest;
    /**
     * The real connection manager, kept so reconnect can restore it.
     */
    private ConnectionManager connectionToCentral;

    @Before
    public void freshBranch() throws Exception {
        agent = AgentContext.reset();
        rest = agent.getBean("appointmentService", AppointmentService.class);
        connectionToCentral = agent.getBean("connectionManager", ConnectionManager.class);
        // central, which books a created appointment under its own id
        manager().setConnectionManager((ConnectionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConnectionManager.class }, (p, m, a) -> {
                    // Every call on the proxy is treated as a send whose first argument is a
                    // Command carrying the appointment as JSON in its appointment parameter.
                    toCentral.add((Command) a[0]);
                    Appointment booked = JsonUtil.convert((String) ((Command) a[0]).getParameter("appointment"), Appointment.class);
                    booked.setId(501);
                    return new QPResult(JsonUtil.convert(booked));
                }));
    }

    @After
    public void reconnect() throws Exception {
        manager().setConnectionManager(connectionToCentral);
        agent.getBean("appointmentManager", AppointmentManager.class).deleteAppointmentsForBranch(AgentContext.BRANCH);
    }

    @Test
    public void appointmentsCentralPushedAreListedAndReadForTheirBranch() throws Exception {
        pushedByCentral(appointment(301, "ext-301"));
        pushedByCentral(appointment(302, "ext-302"));

        List<String> listed = new ArrayList<>();
        for (Appointment a : rest.getAppointmentsForBranch(AgentContext.BRANCH)) {
            listed.add(a.getExternalId());
        }
        // containsAll is used rather than equality, so other appointments of the branch do not
        // fail the test; the listed ids serve as the failure message.
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("ext-301", "ext-302")));
        Appointment read = rest.getAppointmentForBranch(AgentContext.BRANCH, 302);
        assertEquals("ext-302", read.getExternalId());
        // Only service id 11 was pushed; the name Loans is filled in by the agent.
        assertEquals("Loans", read.getServices().get(0).getName());
    }

    @Test
    public void aNewAppointmentIsBookedByCentralAndNotStoredByTheAgent() throws Exception {
        Appointment booked = rest.createAppointment(appointment(null, "ext-new"));

        // 501 is the id the fake central gives every booking.
        assertEquals(Integer.valueOf(501), booked.getId());
        assertEquals("CREATE", toCentral.get(0).getCommand());
        for (Appointment a : rest.getAppointmentsForBranch(AgentContext.BRANCH)) {
            assertFalse("ext-new".equals(a.getExternalId()));
        }
    }

    private void pushedByCentral(Appointment appointment) throws Exception {
        QPEvent event = new QPEvent("CREATE_APPOINTMENT", EventType.APPOINTMENT);
        event.setParameter("appointment", JsonUtil.convert(appointment));
        agent.getBean(AppointmentSyncManager.class).handleEvent(event);
    }

    private static Appointment appointment(Integer id, String externalId) {
        Appointment appointment = new Appointment();
        appointment.setId(id);
        appointment.setExternalId(externalId);
        appointment.setBranchId(AgentContext.BRANCH);
        // The DTO is named in full because the REST interface with the same simple name,
        // AppointmentService, is imported.
        com.raltarel.qp.api.connectors.dto.AppointmentService loans = new com.raltarel.qp.api.connectors.dto.AppointmentService();
        loans.setId(11);
        appointment.getServices().add(loans);
        // Start and end are half an hour apart, in the same local date-time format as the update
        // time.
        appointment.setStartTime("2030-01-31T09:00:00");
        appointment.setEndTime("2030-01-31T09:30:00");
        appointment.setUpdateTime("2030-01-01T08:00:00");
        appointment.setStatus(AppointmentStatus.CREATED);
        return appointment;
    }

    private AppointmentManagerBean manager() throws Exception {
        // The appointmentManager bean is an AOP proxy, so its target is fetched to reach
        // setConnectionManager on the AppointmentManagerBean itself.
        return (AppointmentManagerBean) ((Advised) agent.getBean("appointmentManager")).getTargetSource().getTarget();
    }
}
