/*
 * Synchronous GWT service interface served at the relative path "license". Each license operation
 * returns the refreshed LicenseInformationUI, except checkLicense, which returns nothing. Any of
 * them may throw QGwtException, which reaches the client through the callback's failure path.
 */
package com.raltarel.q.administration.client.license;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

@RemoteServiceRelativePath("license")
public interface LicenseRpc extends RemoteService {
    
    public LicenseInformationUI getLicenseInformation() throws QGwtException;

    public LicenseInformationUI cancelFileActivation() throws QGwtException;

    public LicenseInformationUI activateInternetLicense(String licenseKey) throws QGwtException;

    public LicenseInformationUI deactivateInternetLicense() throws QGwtException;

    public LicenseInformationUI updateInternetLicense(String licenseKey) throws QGwtException;

    public void checkLicense() throws QGwtException;
}
