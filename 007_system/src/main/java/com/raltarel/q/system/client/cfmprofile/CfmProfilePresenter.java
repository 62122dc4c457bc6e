/*
 * Declares the actions the profile screen offers and the View contract through which they report
 * status messages.
 */
package com.raltarel.q.system.client.cfmprofile;

import com.google.gwt.user.client.ui.IsWidget;

public interface CfmProfilePresenter {
    void getBranchProfileInfo();

    void saveQueuingProfile();

    void discardChanges();

    interface View extends IsWidget {
        void showSuccessMessage(String message);

        void showErrorMessage(String message);

        void showDialogErrorMessage(String message);
    }
}
