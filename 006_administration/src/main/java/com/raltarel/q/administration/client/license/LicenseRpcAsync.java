/*
 * Client-side asynchronous counterpart of LicenseRpc, with one method for each service method.
 * Each drops the return value and exception and takes a trailing callback instead, returning at
 * once. The checkLicense callback carries Void.
 */
package com.raltarel.q.administration.client.license;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;

public interface LicenseRpcAsync {


    public void getLicenseInformation(AsyncCallback<LicenseInformationUI> callback);

    public void cancelFileActivation(AsyncCallback<LicenseInformationUI> callback);

    public void activateInternetLicense(String licenseKey, AsyncCallback<LicenseInformationUI> callback);

    public void deactivateInternetLicense(AsyncCallback<LicenseInformationUI> callback);

    public void updateInternetLicense(String licenseKey, AsyncCallback<LicenseInformationUI> callback);

    public void checkLicense(AsyncCallback<Void> callback);

}
