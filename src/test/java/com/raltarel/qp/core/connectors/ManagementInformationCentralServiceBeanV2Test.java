/*
 * Checks that getBranchData of ManagementInformationCentralServiceBeanV2 keeps only the branches
 * the signed-in user may see. The subject is bound as authenticated with a principal but no login.
 * The branch manager, agent manager, request data and proxy helper are proxies that give one fixed
 * answer to every call, set by reflection into the fields of the classes that declare them. The
 * forwarded reply lists branches 3 and 4, while the user's branch list holds only 3, so the result
 * must drop branch 4.
 */
package com.raltarel.qp.core.connectors;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.util.ProxyHelper;
import com.raltarel.qp.core.util.ProxyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Test;

public class ManagementInformationCentralServiceBeanV2Test {

    private ThreadState threadState;

    @After
    public void tearDown() {
        // threadState is assigned only inside the test, so tearDown relies on the test having
        // bound it.
        threadState.clear();
    }

    @Test
    public void branchDataHoldsOnlyTheUsersBranchesOfAnAgentThatServesMore() throws Exception {
        // authenticated(true) makes the subject count as signed in without a realm or login; the
        // manager needs none.
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection("clerk", "qpRealm")).authenticated(true).buildSubject();
        threadState = new SubjectThreadState(subject);
        threadState.bind();
        // Branch 3 is the only branch the BranchManager proxy returns for the user.
        TinyBranch mine = new TinyBranch();
        mine.setId(3);
        ManagementInformationCentralServiceBeanV2 bean = new ManagementInformationCentralServiceBeanV2();
        set(bean, ManagementInformationCentralServiceAbstractBean.class, "branchManager", stub(BranchManager.class, Collections.singletonList(mine)));
        set(bean, ManagementInformationCentralServiceAbstractBean.class, "queueEngineManager", stub(AgentManager.class, Collections.singleton("central")));
        set(bean, ProxyUtil.class, "uriInfo", stub(UriInfo.class, "mi/branches"));
        set(bean, ProxyUtil.class, "request", stub(Request.class, "GET"));
        set(bean, ProxyUtil.class, "proxyHelper", stub(ProxyHelper.class, new QPResult("[{\"id\":3,\"name\":\"Mine\"},{\"id\":4,\"name\":\"Other\"}]")));

        // The reply of the proxy helper holds branches 3 and 4; only 3 is left after filtering
        // against the user's branches.
        List<Branch> branches = bean.getBranchData();
        assertEquals(1, branches.size());
        assertEquals(Integer.valueOf(3), branches.get(0).getId());
    }

    /**
     * The field is looked up on the class that declares it, because getDeclaredField does not see
     * fields inherited by the bean's own class.
     */
    private static void set(Object bean, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(bean, value);
    }

    private <T> T stub(Class<T> type, Object answer) {
        // Every method of the proxy, whatever its arguments, returns the same answer object.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, args) -> answer));
    }
}
