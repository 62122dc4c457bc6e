/*
 * Each test resets the agent, takes its widget connector and fakes the caller's address by
 * replacing the request held by the bean behind the Spring proxy. Calls from the loopback address
 * are served like the kiosk and queue calls of the other tests, while a caller from another
 * address is refused with E1150.
 */
package com.raltarel.qp.jiql.core.connectors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.testsupport.AgentContext;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.Advised;

/**
 * The widget connector (/widgetconnector) of the agent, for the widgets of the surface applications on the agent's
 * machine: the agent's beans on branch 5 of AgentContext, each call from the address that RESTEasy would hand in.
 */
public class WidgetConnectorBeanTest {

    private WidgetConnector widgets;

    @Before
    public void freshBranch() throws Exception {
        widgets = AgentContext.reset().getBean("widgetConnector", WidgetConnector.class);
    }

    /**
     * The proxy answers every request method with the address string, so only request methods
     * returning a String can be used on it.
     */
    private void callsFrom(String address) throws Exception {
        ((WidgetConnectorBean) ((Advised) widgets).getTargetSource().getTarget()).httpRequest = (HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> address);
    }

    @Test
    public void widgetOnThisMachineTakesATicketAtTheKioskAndSeesItWaiting() throws Exception {
        callsFrom("127.0.0.1");
        VisitParameters params = new VisitParameters();
        params.getServices().add(12);
        // The kiosk is addressed by its unit id rather than an entry point number; service 12
        // gives the first queue B ticket, B100.
        assertEquals("B100", widgets.createVisitByEntryPointId("M:Kiosk", params, TransferSortPolicy.LAST).getTicketId());
        assertEquals(1, widgets.getVisitsInQueue(AgentContext.BRANCH, 22).size());
    }

    @Test
    public void anUnknownEntryPointIsNotFound() throws Exception {
        callsFrom("127.0.0.1");
        try {
            widgets.getEntryPointByUnitId("M:Nowhere");
            fail();
        } catch (QException e) {
            assertEquals(QExceptionCode.E8111.getCode(), e.getErrorCode());
        }
    }

    @Test
    public void callerOnAnotherMachineIsRefused() throws Exception {
        callsFrom("192.0.2.7");
        try {
            widgets.getBranches();
            fail();
        } catch (QException e) {
            assertEquals(QExceptionCode.E1150.getCode(), e.getErrorCode());
        }
    }
}
