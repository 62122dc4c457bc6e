/*
 * Runs the license administration screen by turning user actions from the view into asynchronous
 * license service calls and pushing each returned LicenseInformationUI back into the view. setView
 * starts an initial information fetch and a license check. Each changing call blocks input and
 * shows an info message key. When the reply arrives, the call stores the result in
 * currentLicenseInfo, redraws the view, fires a footer event on the event bus, checks the license
 * again and re-enables input. updateFooter, updateView and getCurrentLicenseKey read
 * currentLicenseInfo, so they need a successful reply first, and updateFooter also needs onStart
 * to have stored the event bus.
 */
package com.raltarel.q.administration.client.license;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.events.LicenseUpdatedEvent;

public class LicenseActivity extends CommonActivity implements LicensePresenter {

    /**
     * Set by setView and used by every callback; onStart calls view.asWidget(), so setView must
     * run before onStart.
     */
    private LicensePresenter.View view;

    private LicenseRpcAsync licenseRpc;

    /**
     * Last information returned by the service; it stays null until the first successful reply.
     */
    private LicenseInformationUI currentLicenseInfo;

    /**
     * Stored in onStart; updateFooter fires on it.
     */
    private EventBus eventBus;

    public LicenseActivity(LicenseRpcAsync licenseRpc) {
        this.licenseRpc = licenseRpc;
    }

    /**
     * The two requests run independently and their replies may arrive in either order; the
     * information reply starts one more checkLicense.
     */
    public void setView(LicensePresenter.View view) {
        this.view = view;
        getLicenseInformation();
        checkLicense();
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        this.eventBus = eventBus;
        panel.setWidget(view.asWidget());
    }

    @Override
    public void getLicenseInformation() {

        // caught.getMessage() goes to the view, which looks it up as a language key before showing
        // it.
        AsyncCallback<LicenseInformationUI> callback = new CommonAsyncCallback<LicenseInformationUI>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                checkLicense();
            };

            @Override
            public void onSuccess(LicenseInformationUI info) {
                currentLicenseInfo = info;
                view.updateLicenseInformation(info);
                updateFooter();
                checkLicense();

            }
        };
        // The try only catches exceptions thrown while the request is being sent; failures from
        // the service arrive through onError instead.
        try {
            licenseRpc.getLicenseInformation(callback);
        } catch (Exception e) {
            view.showErrorMessage(e.getMessage());
        }
    }

    @Override
    public void checkLicense() {

        // The check returns nothing useful on success, so only a failure has a visible effect, an
        // error message.
        AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            };

            @Override
            public void onSuccess(Void info) {

            }
        };
        licenseRpc.checkLicense(callback);
    }

    @Override
    public void activateInternetLicense(String licenseKey) {
        // Unlike the other changing calls, a failure here shows the error and re-enables input
        // without checking the license again.
        AsyncCallback<LicenseInformationUI> callback = new CommonAsyncCallback<LicenseInformationUI>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                view.allowInput();
            };

            @Override
            public void onSuccess(LicenseInformationUI info) {
                view.showSuccessMessage("label.licenseActivated");
                currentLicenseInfo = info;
                view.updateLicenseInformation(info);
                updateFooter();
                checkLicense();
                view.allowInput();
            }
        };
        // Input is blocked before sending so no second action can start while this one is pending;
        // both callback paths re-enable it.
        view.blockInput();
        view.showInfoMessage("label.activatingLicense");
        licenseRpc.activateInternetLicense(licenseKey, callback);
    }

    @Override
    public void deactivateInternetLicense() {

        AsyncCallback<LicenseInformationUI> callback = new CommonAsyncCallback<LicenseInformationUI>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                checkLicense();
                view.allowInput();
            };

            @Override
            public void onSuccess(LicenseInformationUI info) {
                // This literal is passed as a message key, and the view runs it through
                // language.get like the label keys.
                view.showSuccessMessage("License deactivated.");
                currentLicenseInfo = info;
                view.updateLicenseInformation(info);
                updateFooter();
                checkLicense();
                view.allowInput();
            }
        };
        view.blockInput();
        view.showInfoMessage("label.deactivatingLicense");

        licenseRpc.deactivateInternetLicense(callback);
    }

    @Override
    public void updateInternetLicence(String licenseKey) {

        AsyncCallback<LicenseInformationUI> callback = new CommonAsyncCallback<LicenseInformationUI>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                checkLicense();
                view.allowInput();
            };

            @Override
            public void onSuccess(LicenseInformationUI info) {
                view.showSuccessMessage("label.licenseUpdated");
                currentLicenseInfo = info;
                view.updateLicenseInformation(info);
                updateFooter();
                checkLicense();
                view.allowInput();
            }
        };
        view.blockInput();
        view.showInfoMessage("label.updatingLicense");
        licenseRpc.updateInternetLicense(licenseKey, callback);

    }

    @Override
    public void cancelFileActivation() {
        AsyncCallback<LicenseInformationUI> callback = new CommonAsyncCallback<LicenseInformationUI>() {
            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                checkLicense();
                view.allowInput();
            };

            @Override
            public void onSuccess(LicenseInformationUI info) {
                view.showSuccessMessage("File activation cancelled.");
                currentLicenseInfo = info;
                view.updateLicenseInformation(info);
                updateFooter();
                checkLicense();
                view.allowInput();
            }
        };

        view.blockInput();
        view.showInfoMessage("label.cancellingFileActivation");
        licenseRpc.cancelFileActivation(callback);

    }

    /**
     * No activation request is sent here; it shows the success key and reloads the information,
     * whose reply runs checkLicense again, so the license is checked twice.
     */
    @Override
    public void activateFileLicense() {
        view.showSuccessMessage("label.activationFileUploadSuccessful");
        getLicenseInformation();
        checkLicense();
    }

    /**
     * With release name "5.1" and build version "1234" the text is the fixed prefix, two spaces,
     * then "5.1 [1234]"; the event carries this text and the licensed customer.
     */
    private void updateFooter() {

        String footerVersion = "Acme Console  " + currentLicenseInfo.getReleaseName() + " [" +
                currentLicenseInfo.getBuildVersion() + "]";
        eventBus.fireEvent(new LicenseUpdatedEvent(footerVersion, currentLicenseInfo.getLicensedCustomer()));
    }

    @Override
    public void updateView() {
        // Redraws from the last stored reply without contacting the service.
        view.updateLicenseInformation(currentLicenseInfo);

    }

    @Override
    public String getCurrentLicenseKey() {
        // Serial of the last reply, read from currentLicenseInfo.
        return currentLicenseInfo.getSerial();
    }

    /**
     * This and the next two methods pass the message straight to the view, which treats it as a
     * language key.
     */
    @Override
    public void showErrorMessage(String message) {
        view.showErrorMessage(message);

    }

    @Override
    public void showSuccessMessage(String message) {
        view.showSuccessMessage(message);
    }

    @Override
    public void showInfoMessage(String message) {
        view.showInfoMessage(message);
    }

}
