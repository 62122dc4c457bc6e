/*
 * Defines the contract between the branch edit presenter and its view. The presenter holds the
 * edited branch, runs the RPC calls and validation, and supplies option lists through callbacks.
 * The View, a widget, shows data, copies form input back into a branch, and switches the state of
 * its controls. The view calls the presenter's lookup methods with a callback, and the presenter
 * fills the view through the View methods.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

public interface BranchEditPresenter {

    void markAsDirty();

    void setPreSelectedBranchProfile(Integer branchProfileId);

    /**
     * The activity uses the view from its first step, so the view must be set before the activity
     * starts.
     */
    void setView(View view);
    
    void save();
    
    void cancel();
    
    void populateSelections();
    
    void loadUnits(int operationProfileId, int equipmentProfileId);

    void publishConfiguration();

    BranchUI getCurrentBranch();
    
    void getServices(AsyncCallback<List<SelectItemUI>> callback);

    void getQueues(AsyncCallback<List<SelectItemUI>> callback);

    void getUnitOfType(String typeOfUnit, UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

    void getUnitIdentifiers(String typeAsString, AsyncCallback<List<SelectItemUI>> callback);

    void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

    void getWorkProfiles(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);
    
    void checkLicense();

    void getTicketTemplates(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);
    
    public interface View extends IsWidget {
        void populateBranch(BranchUI branch);

        void populateSelections(BranchSelectionsUI result);

        /**
         * Writes the form's current input into the given branch; save and publish call this before
         * validating.
         */
        void fillBranchValues(BranchUI currentBranch);

        void showSuccessMessage(String string);

        /**
         * The parameters travel with the message, such as a value taken from a server error.
         */
        void showErrorMessage(String caughtMessage, String... parameters);

        void showWarningMessage(String caughtMessage);
        
        void setSelectedBranch(BranchUI branch);

        void renderUnits(List<BranchUnitUI> result);
        
        void showBranchParameters(List<BranchParameterUI> branchParameters);
        
        void setTimeZones(List<String> timeZones);
        
        /**
         * Like the one-argument form, but also names the zone to preselect.
         */
        void setTimeZones(List<String> timeZones, String timeZone);

        void setDirty(boolean isDirty);

        void setLicensed(boolean isLicensed);

        /**
         * The presenter sets this after loading, saving or validating a branch.
         */
        void setValid(boolean isValid);

        void enableSaveAndPublish();

        void disableSaveAndPublish();

    }

}
