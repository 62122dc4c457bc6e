/*
 * Handles licence activation, update, deactivation and status queries for the administration
 * client over GWT RPC. Each mutating call asks licenseManager for the change and then rebuilds a
 * fresh LicenseInformationUI through createLicenseInfo, so the client always sees the state after
 * the change. A LicenseManagerException becomes the message key "error." plus its cause name with
 * code -1. Any other exception is logged and reported under a generic key, while checkLicense maps
 * known QException codes to their own keys.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.license.LicenseRpc;
import com.raltarel.q.administration.shared.domain.LicenseComponentUI;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;
import com.raltarel.q.administration.shared.domain.LicenseState;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.domain.about.AboutQPManager;
import com.raltarel.qp.core.lic.LicenseComponentInformation;
import com.raltarel.qp.core.lic.LicenseInformation;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "licenseService", urlPatterns = {"/Administration/license"})
public class LicenseRpcServlet extends RemoteServiceServlet implements LicenseRpc {

    private static final Logger log = LoggerFactory.getLogger(LicenseRpcServlet.class);

    @EJB
    LicenseManager licenseManager;

    @EJB
    AboutQPManager aboutQPManager;

    @Override
    public LicenseInformationUI activateInternetLicense(String licenseKey) throws QGwtException {
        return activateLicense(licenseKey);
    }

    // Shared by activation and update, so updating a key is an online activation with the new key.
    // A cause named X reaches the client as the key "error.X".
    private LicenseInformationUI activateLicense(String licenseKey) throws QGwtException {
        try {
            licenseManager.activateOnline(licenseKey);
            return createLicenseInfo();
        } catch (LicenseManagerException error) {
            throw new QGwtException("error." + error.getLicenceExceptionCause().name(), -1);
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.error.key", -1);
        }
    }

    @Override
    public LicenseInformationUI deactivateInternetLicense() throws QGwtException {
        try {
            licenseManager.deactivate();
            return createLicenseInfo();
        } catch (LicenseManagerException error) {
            throw new QGwtException("error." + error.getLicenceExceptionCause().name(), -1);
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.error.key", -1);
        }
    }

    @Override
    public LicenseInformationUI updateInternetLicense(String licenseKey) throws QGwtException {
        return activateLicense(licenseKey);
    }

    @Override
    public LicenseInformationUI getLicenseInformation() throws QGwtException {
        try {
            return createLicenseInfo();
        } catch (LicenseManagerException error) {
            throw new QGwtException("error." + error.getLicenceExceptionCause().name(), -1);
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.error.key", -1);
        }
    }

    // Clears a pending file activation only when the licence is not online-activated and is
    // waiting for a serial. Deactivation errors are swallowed so that the serial is still reset to
    // null, and the licence info is rebuilt afterwards to reflect the result.
    @Override
    public LicenseInformationUI cancelFileActivation() throws QGwtException {
        try {
            LicenseInformationUI info = createLicenseInfo();
            if (!info.isOnlineActivated()) {
                if (info.getLicenseState() == LicenseState.AWAITING) {
                    try {
                        licenseManager.deactivate();
                    } catch (LicenseManagerException error) {
                        // just ignore!
                    }
                    licenseManager.setSerial(null);
                }
            }
            return createLicenseInfo();
        } catch (LicenseManagerException error) {
            throw new QGwtException("error." + error.getLicenceExceptionCause().name(), -1);
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.error.key", -1);
        }
    }

    @Override
    public void checkLicense() throws QGwtException {
        try {
            licenseManager.checkLicense();
        } catch (QException e) {
            // Each recognised code becomes the key "error." plus that code, and any other code
            // falls back to a generic key. The original error code is kept in every case.
            int code = e.getErrorCode();
            if (code == QExceptionCode.E6003.getCode()) {
                throw new QGwtException("error.6003", e.getErrorCode());
            }
            if (code == QExceptionCode.E6004.getCode()) {
                throw new QGwtException("error.6004", e.getErrorCode());
            }
            if (code == QExceptionCode.E6005.getCode()) {
                throw new QGwtException("error.6005", e.getErrorCode());
            }
            if (code == QExceptionCode.E6006.getCode()) {
                throw new QGwtException("error.6006", e.getErrorCode());
            }
            if (code == QExceptionCode.E6007.getCode()) {
                throw new QGwtException("error.6007", e.getErrorCode());
            }
            if (code == QExceptionCode.E6008.getCode()) {
                throw new QGwtException("error.6008", e.getErrorCode());
            }
            if (code == QExceptionCode.E6000.getCode()) {
                throw new QGwtException("error.6000", e.getErrorCode());
            }
            throw new QGwtException("error.unkownLicenseError", e.getErrorCode());
        }
    }

    private LicenseInformationUI createLicenseInfo() throws LicenseManagerException {
        LicenseInformationUI uiInfo = new LicenseInformationUI();
        uiInfo.setLicensedProduct(licenseManager.getProductName());
        // Stays 0 if getState throws, so a failed state read also skips the detail block below.
        int state = 0;

        try {
            state = licenseManager.getState();
            Map<String, String> tags = licenseManager.getTags();
            // The awaiting-swap tag overrides the numeric state. If getTags throws after getState
            // returned 3, the licence state becomes NONE but state is still 3, so the details are
            // still filled in.
            if (tags != null && tags.containsKey("Lime_awaitingSwapSerial")) {
                uiInfo.setLicenseState(LicenseState.AWAITING);
            } else {
                // 0: awaiting serial, 3: single serial
                switch (state) {
                    case 0:
                        uiInfo.setLicenseState(LicenseState.AWAITING);
                        break;
                    case 3:
                        uiInfo.setLicenseState(LicenseState.SINGLE);
                        break;
                    default:
                        uiInfo.setLicenseState(LicenseState.NONE);
                }
            }
        } catch (LicenseManagerException e) {
            uiInfo.setLicenseState(LicenseState.NONE);
        }

        // These reads sit outside the try block, so their LicenseManagerException propagates to
        // the calling method's handler.
        if (state == 3) {
            LicenseInformation info = licenseManager.getLicenseInformation();
            uiInfo.setSerial(info.getSerial());
            uiInfo.setLicensedCustomer(info.getLicensee());
            uiInfo.setLicensedProduct(info.getProductName());
            uiInfo.setExpiryDate(info.getExpiryDate());
            uiInfo.setMaxVersion(info.getMaxVersion());
            Map<String, String> tags = licenseManager.getTags();
            // A missing tag gives null, and equalsIgnoreCase(null) is false. For example,
            // _fileActivated "TRUE" with no blocking tag gives onlineActivated false and
            // deactivationBlocked false.
            boolean fileActivated = "true".equalsIgnoreCase(tags.get("_fileActivated"));
            boolean deactivationBlockedAfterFileActivation = "true".equalsIgnoreCase(tags.get("_deactivationBlockedAfterFileActivation"));
            uiInfo.setOnlineActivated(!fileActivated);
            uiInfo.setDeactivationBlocked(fileActivated && deactivationBlockedAfterFileActivation);
            List<LicenseComponentUI> complist = new ArrayList<LicenseComponentUI>();
            // Each component's maximum usage count becomes the value the UI shows.
            for (LicenseComponentInformation component : info.getComponents()) {
                LicenseComponentUI uiComponent = new LicenseComponentUI();
                uiComponent.setName(component.getName());
                uiComponent.setValue(component.getMaxUsages());
                complist.add(uiComponent);
            }
            uiInfo.setComponents(complist);
        }
        // Build version and release name are set whatever the licence state is, even when no
        // licence is active.
        uiInfo.setBuildVersion(aboutQPManager.getBuildVersion());
        uiInfo.setReleaseName(aboutQPManager.getReleaseName());

        return uiInfo;
    }

}
