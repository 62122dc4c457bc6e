/*
 * Supplies the product, release and build strings from About, and reads the licensee from the
 * system parameter cache, which must be set before getLicensee is called.
 */
package com.raltarel.qp.jiql.web.home;

import com.raltarel.qp.core.domain.about.AboutQPManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.About;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;

public class AboutQPManagerBean implements AboutQPManager {

    private static final String ORCHESTRA = "Orchestra";

    private SystemParameterCache systemParameterCache;

    @Override
    public String getFooterProductString() {
        // For company C, release R and build B, the result is C, the fixed word, R, and then B in
        // square brackets, each separated by one space.
        return getProductCompany() + " " + ORCHESTRA + " " + getReleaseName() + " [" + getBuildVersion() + "]";
    }

    @Override
    public String getLicensee() {
        // Stays empty when the parameter is missing or the lookup throws QException.
        String licensee = "";
        try {
            QAgentSystemParameterJpa licenseeParam = systemParameterCache.getSystemParameter("license.licensee.name");
            if (licenseeParam != null) {
                licensee = licenseeParam.getValue();
            }
        } catch (QException e) {
            // ignore
        }
        return licensee;
    }
    
    public String getProductCompany() {
        return About.getProductCompany();
    }
    
    public String getProductName() {
        return About.getProductName();
    }
    
    public String getReleaseName() {
        return About.getReleaseName();
    }
    
    public String getBuildVersion() {
        return About.getBuildVersion();
    }

    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

}
