package com.raltarel.q.system.client.cfmprofile.workprofile;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;
import com.raltarel.qp.common.client.delete.ResponseCallback;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The presenter for working with WorkProfile.
 */
public interface WorkProfilePresenter {

    /**
     * View interface for the WorkProfile view.
     */
    public interface View extends IsWidget {

        /**
         * Initiates values of the dialog.
         * 
         * @param queues
         *            is a list of defined queues in a queuing profile.
         * @param callingRuleConditions
         *            is a map of callingRule conditions.
         */
        void initDialog(List<QueueUI> queues, Map<Integer, ConditionTemplateUI> callingRuleConditions, Map<Integer, RuleActionUI> actionTemplates, Set<String> usedNames);

        /**
         * Renders a list of work profiles.
         * 
         * @param workProfiles
         *            is the list of WorkProfile to render.
         */
        void renderWorkProfiles(List<WorkProfileUI> workProfiles);

        /**
         * Shows an error message in the status bar.
         * 
         * @param messageKey
         *            is the message to show.
         */
        void showErrorMessage(String messageKey);

        /**
         * Shows an error message in the status bar with subsequent params.
         * 
         * @param messageKey
         *            is the message to show.
         * @param params
         *            is a list of values.
         */
        void showErrorMessage(String messageKey, String... params);
    }

    /**
     * Passes-in the view for the presenter to use.
     * 
     * @param view
     *            the view that the presenter will use.
     */
    void setView(View view);

    /**
     * Initiates the work profile view with WorkProfiles and the configured queues in a queuing profile.
     * 
     * @param workProfiles
     *            is a list of WorkProfiles to render.
     * @param queues
     *            is a list of the configured queues in a queuing profile.
     * @param callingRuleConditions
     *            is a map of the calling rule conditions.
     */
    void initWorkProfileView(List<WorkProfileUI> workProfiles, List<QueueUI> queues, Map<Integer, ConditionTemplateUI> callingRuleConditions, Map<Integer, RuleActionUI> actionTemplates);

    /**
     * Adds a new CFM WorkProfile to queuing profile.
     * 
     * @param workProfile
     *            is the WorkProfile to add to the queuing profile.
     */
    void addWorkProfile(WorkProfileUI workProfile);

    /**
     * Checks if the specified CFM WorkProfile is used in any CFMProfile or Branch.
     * 
     * @param id
     *            is the work profile id
     * @param name
     *            is the work profile name
     * @param responseCallback
     *            The callback handling the response.
     */
    void checkIfWorkProfileIsUsed(Integer id, String name, ResponseCallback responseCallback);
}
