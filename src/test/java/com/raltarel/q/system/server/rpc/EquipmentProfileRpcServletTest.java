/*
 * Tests that a unit created from a unit type is kept in the user's session and is offered back
 * only in that session. By reflection, the servlet's per-thread request holder, a private field of
 * GWT's AbstractRemoteServiceServlet, is replaced with a ThreadLocal that the test sets itself.
 * Switching the request between calls therefore acts as switching users. The unit type manager
 * stub returns the same service point type for any call, and the select item factory stub returns
 * an empty list.
 */
package com.raltarel.q.system.server.rpc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.core.domain.units.SelectItemUIFactory;

public class EquipmentProfileRpcServletTest {

    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(EquipmentProfileRpcServletTest.class.getClassLoader(), new Class<?>[] { type }, handler));
    }

    // A request of one user: every call returns the same session, which keeps its attributes.
    private static HttpServletRequest requestOfUser() {
        // Each call gets its own attribute map, so two requests never share a session.
        Map<Object, Object> attributes = new HashMap<Object, Object>();
        HttpSession session = stub(HttpSession.class, (p, m, a) -> {
            if (m.getName().equals("getAttribute")) return attributes.get(a[0]);
            if (m.getName().equals("setAttribute")) attributes.put(a[0], a[1]);
            return null;
        });
        return stub(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getSession") ? session : null);
    }

    @Test
    public void aNewUnitIsOfferedOnlyToTheUserWhoCreatedIt() throws Exception {
        EquipmentProfileRpcServlet servlet = new EquipmentProfileRpcServlet();
        servlet.setUnitTypeManager(stub(UnitTypeManager.class, (p, m, a) -> {
            GlobalUnitDTO unitType = new GlobalUnitDTO();
            unitType.setName("Counter");
            unitType.setType("SERVICE_POINT");
            return unitType;
        }));
        servlet.setSelectItemUIFactory(stub(SelectItemUIFactory.class, (p, m, a) -> new ArrayList<Object>()));
        ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
        // The field is private to AbstractRemoteServiceServlet, so it must be looked up on that
        // class and made accessible before it can be replaced.
        Field perThreadRequest = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
        perThreadRequest.setAccessible(true);
        perThreadRequest.set(servlet, request);
        HttpServletRequest first = requestOfUser();
        HttpServletRequest second = requestOfUser();

        request.set(first);
        UnitUI created = servlet.createUnitFromUnitType("Counter");

        request.set(second);
        // The second user gets no unit, even though the unit was created in the same servlet
        // instance.
        assertEquals(0, servlet.getUnitOfType("SERVICE_POINT", 1, new UnitParameterUI()).size());
        request.set(first);
        List<SelectItemUI> offered = servlet.getUnitOfType("SERVICE_POINT", 1, new UnitParameterUI());
        assertEquals(1, offered.size());
        // The offered item's value is the created unit's temporary id as a string.
        assertEquals("" + created.getTempId(), offered.get(0).getValue());
    }
}
