/*
 * Supplies product, release and build text for display. Most values are read from the static About
 * class, and the licensee name comes from a system parameter of the default agent profile.
 */
package com.raltarel.qp.core.about;

import com.raltarel.qp.core.About;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.about.AboutQPManager;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(AboutQPManager.class)
public class AboutQPManagerBean implements AboutQPManager {

    private static final String ORCHESTRA = "Orchestra";
    @EJB
    CentralSystemManager systemManager;

    @Override
    public String getFooterProductString() {
        // Joins the company, the ORCHESTRA constant and the release name with single spaces, then
        // appends the build in brackets. A release R and build B therefore end the string with "R
        // [B]".
        return getProductCompany() + " " + ORCHESTRA + " " + getReleaseName() + " " + "[" + getBuildVersion() + "]";
    }
    
    /** Licensee name */    
    @Override
    public String getLicensee() {
        return systemManager.getSystemParameterValueForDefaultAgentProfile("license.licensee.name");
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

    @Override
    public String getBuildVersion() {
        return About.getBuildVersion();
    }

}
