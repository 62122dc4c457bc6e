/*
 * Contract between the license view and its activity: the license actions the view's widgets can
 * trigger, message pass-through methods, and the nested View that the activity drives. Input
 * blocking, status messages and redraws all go through View.
 */
package com.raltarel.q.administration.client.license;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;

public interface LicensePresenter {

    void activateInternetLicense(String licenseKey);

    void updateInternetLicence(String licenseKey);

    void deactivateInternetLicense();

    void activateFileLicense();

    void cancelFileActivation();

    void getLicenseInformation();

    String getCurrentLicenseKey();

    void showErrorMessage(String message);

    void showSuccessMessage(String message);

    void checkLicense();

    void updateView();

    void showInfoMessage(String message);

    /**
     * The activity calls blockInput before each changing request and allowInput when its reply
     * arrives.
     */
    public interface View extends IsWidget {
        void showSuccessMessage(String message);

        void showErrorMessage(String message);

        void showInfoMessage(String message);

        void updateLicenseInformation(LicenseInformationUI info);

        void blockInput();

        void allowInput();

    }
}
