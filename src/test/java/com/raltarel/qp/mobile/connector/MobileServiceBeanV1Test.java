/*
 * Sends one HTTP request through a RESTEasy mock dispatcher to a MobileServiceBeanV1, so the path
 * and annotations are tested as the JAX-RS runtime resolves them. A proxy VisitAppService injected
 * into the bean records the visits it is asked to remove. The test checks a 204 status and that
 * the removed visit carries the ids from the path.
 */
package com.raltarel.qp.mobile.connector;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.testsupport.JaxRsResponses;
import com.raltarel.qp.visitapp.Visit;
import com.raltarel.qp.visitapp.connector.VisitAppService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Test;

/** The mobile API v1 as the JAX-RS runtime dispatches it to the bean. */
public class MobileServiceBeanV1Test {

    @Test
    public void disposingATicketRemovesTheVisitNamedInThePath() throws Exception {
        List<Visit> removed = new ArrayList<>();
        MobileServiceBeanV1 bean = new MobileServiceBeanV1();
        // Only removeTicket is accepted and its Visit is recorded; any other call throws, so an
        // unexpected call to the visit service fails the test.
        CentralJpa.inject(bean, "visit", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { VisitAppService.class },
                (p, m, a) -> {
                    if (!"removeTicket".equals(m.getName())) {
                        throw new UnsupportedOperationException(m.getName());
                    }
                    removed.add((Visit) a[0]);
                    return null;
                }));
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getRegistry().addSingletonResource(bean);
        MockHttpResponse response = new MockHttpResponse();
        // Installed only around the dispatch and uninstalled in finally, even if the call throws.
        JaxRsResponses.install();
        try {
            // In the path, 1 is the service, 2 the branch and 3 the ticket; the asserts expect
            // visit 3 of branch 2.
            dispatcher.invoke(MockHttpRequest.post("/services/1/branches/2/ticket/3/dispose"), response);
        } finally {
            JaxRsResponses.uninstall();
        }

        // 204: the dispose call answers with no body.
        assertEquals(204, response.getStatus());
        assertEquals(Long.valueOf(3), removed.get(0).getId());
        assertEquals(Long.valueOf(2), removed.get(0).getBranchId());
    }
}
