/*
 * Checks three paths through BranchPublishRpcServlet with its collaborators replaced by JDK
 * proxies: publishing branch rows, the licence check, and turning stored publish states into rows.
 * The publish test relies on the LinkedHashSet keeping rows in insertion order. It also relies on
 * one handler answering every manager call, recording or rejecting it by its first argument.
 */
package com.raltarel.q.system.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtMultipleExceptions;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.core.lic.LicenseManager;

public class BranchPublishRpcServletTest {

    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BranchPublishRpcServletTest.class.getClassLoader(), new Class<?>[] { type }, handler));
    }

    private static BranchPublishRowUI row(int id, String name, String state) {
        BranchPublishRowUI row = new BranchPublishRowUI();
        row.setBranchId(id);
        row.setBranchName(name);
        row.setConfigState(state);
        return row;
    }

    @Test
    public void publishesTheBranchesWithAnOkConfigurationAndReportsEveryOtherByName() throws Exception {
        List<Object> published = new ArrayList<Object>();
        BranchPublishRpcServlet servlet = new BranchPublishRpcServlet();
        servlet.setPublishConfigurationManager(stub(PublishConfigurationManager.class, (p, m, a) -> {
            // Branch 3 fails with "3" as the exception's parameter, so the test can see that
            // parameter passed on into the reported error.
            if ((Integer) a[0] == 3) throw new QException(QExceptionCode.E1102, "3");
            published.add(a[0]);
            return null;
        }));
        Set<BranchPublishRowUI> rows = new LinkedHashSet<BranchPublishRowUI>();
        rows.add(row(1, "North", "OK"));
        rows.add(row(2, "South", "ERROR"));
        rows.add(row(3, "East", "OK"));
        rows.add(row(4, "West", "OK"));
        try {
            servlet.publishBranches(rows);
            // The AssertionError from fail is not a QGwtMultipleExceptions, so it escapes the
            // catch and the test fails if publishing does not throw.
            fail();
        } catch (QGwtMultipleExceptions e) {
            // Branch 2 is skipped because its state is ERROR, and branch 3 is missing because its
            // call threw, which leaves 1 and 4 in row order.
            assertEquals("[1, 4]", published.toString());
            List<QGwtException> errors = e.getExeptions();
            assertEquals(5302, errors.get(0).getErrorCode());
            // The skipped branch is reported by name under code 5302.
            assertEquals("[South]", errors.get(0).getParameters().toString());
            assertEquals("error.1102.multiple", errors.get(1).getMessage());
            // The failed branch's name comes first, followed by the parameters of the QException
            // it threw.
            assertEquals("[East, 3]", errors.get(1).getParameters().toString());
        }
    }

    @Test
    public void publishingIsOfferedOnlyWhileTheLicenceCheckPasses() {
        BranchPublishRpcServlet servlet = new BranchPublishRpcServlet();
        servlet.setLicenseManager(stub(LicenseManager.class, (p, m, a) -> {
            // Every licence manager call throws, so checkLicense must turn the exception into
            // false rather than let it escape.
            throw new QException(QExceptionCode.E6003);
        }));
        assertFalse(servlet.checkLicense());
        servlet.setLicenseManager(stub(LicenseManager.class, (p, m, a) -> null));
        assertTrue(servlet.checkLicense());
    }

    @Test
    public void aDateWithoutTimePartIsListedAsItIs() throws Exception {
        BranchPublishRpcServlet servlet = new BranchPublishRpcServlet();
        servlet.setPublishConfigurationManager(stub(PublishConfigurationManager.class, (p, m, a) -> Arrays.asList(
                new BranchPublishState(1, "North", 2, "OK", "", "", "DEPLOYED", "", "2024-05-01T10:00:00.000+0200", "2024-05-01", null))));
        BranchPublishRowUI row = servlet.getBranchPublishStatus().get(0);
        // The expected value keeps the date and time as written, with the T replaced by a space
        // and the milliseconds and offset gone.
        assertEquals("2024-05-01 10:00:00", row.getPublishDate());
        // A value with no time part is passed through unchanged.
        assertEquals("2024-05-01", row.getRetrievedDate());
    }
}
