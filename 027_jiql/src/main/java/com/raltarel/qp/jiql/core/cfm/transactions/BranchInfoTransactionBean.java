/*
 * Serves branch, work-profile and system-information reads by handing each call to an injected
 * manager or to the system parameter cache. Branch and work-profile lookups pass straight through
 * to BranchManager and WorkProfileManager. The branch list is requested with the name of the user
 * in the current security context. System information is built fresh on every call from system
 * parameters, build details in About and one properties value, and nothing is kept between calls.
 * The three collaborators arrive by Spring setter injection and must be set before any method
 * runs.
 */
package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.About;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BranchInfoTransactionBean implements BranchInfoTransaction {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private BranchManager branchManager;
    private WorkProfileManager workProfileManager;
    private SystemParameterCache systemParameterCache;

    /**
     * Setter for BranchManager
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    /**
     * Set system parameter cache
     *
     * @param systemParameterCache
     */
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     * Setter for Work profile manager
     *
     * @param workProfileManager the workProfileManager to set
     */
    @Autowired
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    @Override
    public List<TinyBranch> getBranches() throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Get branches");
        }
        // The user name is read from the security context when the call is made, so the manager
        // receives the caller of this request rather than a value fixed when the bean was built.
        return branchManager.getBranches(SecurityUtil.getCurrentUserName());
    }

    @Override
    public BranchJpa getBranch(Integer branchId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Get branch for branch id {}", branchId);
        }
        return branchManager.getBranch(branchId);
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        //TODO: fix caching of data
        String LICENSE_LICENSEE = null;
        // Only the licensee lookup is guarded. If it throws QException the company name becomes an
        // empty string; if the parameter is missing the name stays null.
        try {
            if (LICENSE_LICENSEE == null || LICENSE_LICENSEE.equals("")) {
                final QAgentSystemParameterJpa licenseeParam = systemParameterCache.getSystemParameter("license.licensee.name");
                if (licenseeParam != null) {
                    LICENSE_LICENSEE = licenseeParam.getValue();
                }
            }
        } catch (QException e) {
            LICENSE_LICENSEE = "";
        }

        final SystemInformation systemInformation = new SystemInformation();
        systemInformation.setLicenseCompanyName(LICENSE_LICENSEE);
        systemInformation.setProductName(About.getProductName());
        systemInformation.setProductVersion(About.getBuildVersion());
        systemInformation.setReleaseName(About.getReleaseName());
        // These three parameter lookups are not caught, unlike the licensee one. A QException from
        // the cache propagates to the caller, and no partly filled SystemInformation is returned.
        systemInformation.setDefaultLanguage(systemParameterCache.getSystemParameter("general.system.locale").getValue());
        systemInformation.setProtocol(systemParameterCache.getSystemParameter("agent.runtime.central.http.protocol").getValue());
        systemInformation.setPort(systemParameterCache.getSystemParameter("agent.runtime.central.http.port").getValue());
        // The host comes from a properties value rather than the system parameter cache, so it is
        // configured in a different place from the protocol and port.
        systemInformation.setHost(PropertiesUtil.getProperty("central.host"));
        return systemInformation;
    }

    @Override
    public WorkProfileJpa getWorkProfileConfiguration(Integer branchId, Integer workProfileOrigId) throws QException {
        return workProfileManager.getWorkProfileConfiguration(branchId, workProfileOrigId);
    }
}
