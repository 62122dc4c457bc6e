/*
 * Shows a small form for one work profile: a name, one action picked from the action templates,
 * and any number of queues for the profile's default calling rule. showDialog fills the inputs
 * from a profile, or leaves them empty when it gets null. apply then validates the name against
 * the shared set of used names and writes the inputs back into the profile, or into a new one. It
 * hands the result to the Listener. The queue rows and the kept queue list must stay in the same
 * order, because apply maps a selected row back to a queue by its index.
 */
package com.raltarel.q.system.client.cfmprofile.workprofile.widget;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.CallingRuleUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;
import com.raltarel.qp.common.client.validation.ValidationErrorWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog content for creating or editing a work profile: its name and the action and queues of its
 * default calling rule. Names must be unique within the queuing profile.
 */
public class WorkProfileDialog extends Composite {

    /**
     * Receives the profile after apply has validated it and written the inputs into it; isNew is
     * true when showDialog was given null and the profile was created by apply.
     */
    public interface Listener {
        void onOk(WorkProfileUI workProfile, boolean isNew);
    }

    private QLanguage language;
    private Listener listener;
    /**
     * Copy of the constructor's list, in the order showDialog adds the queue rows; apply turns a
     * selected row index back into a queue through this list.
     */
    private List<QueueUI> queues;
    private Map<Integer, RuleActionUI> actionTemplates;
    /**
     * Shared with the caller and changed in place: apply swaps a profile's old name for its new
     * one, so later checks against this set see the rename.
     */
    private Set<String> usedNames;
    private ValidationErrorWidget validationErrors;
    /**
     * Profile being edited, or null while a new one is created; set by showDialog and read by
     * apply.
     */
    private WorkProfileUI workProfile;
    private TextBox nameInput = new TextBox();
    private ListBox actionBox = new ListBox();
    private ListBox queuesBox = new ListBox(true);

    public WorkProfileDialog(QLanguage language, Listener listener, List<QueueUI> queues,
            Map<Integer, ConditionTemplateUI> conditionTemplates, Map<Integer, RuleActionUI> actionTemplates, Set<String> usedNames) {
        this.language = language;
        this.listener = listener;
        this.queues = new ArrayList<QueueUI>(queues);
        this.actionTemplates = actionTemplates;
        this.usedNames = usedNames;
        FlexTable table = new FlexTable();
        table.setWidget(0, 0, new Label(language.get("label.name")));
        table.setWidget(0, 1, nameInput);
        table.setWidget(1, 0, new Label(language.get("label.action")));
        table.setWidget(1, 1, actionBox);
        table.setWidget(2, 0, new Label(language.get("label.queues")));
        table.setWidget(2, 1, queuesBox);
        queuesBox.setVisibleItemCount(6);
        initWidget(table);
    }

    public void setValidationErrorWidget(ValidationErrorWidget validationErrorWidget) {
        this.validationErrors = validationErrorWidget;
    }

    /**
     * Fills the inputs from the given profile, or empties them for a new one when it is null.
     */
    public void showDialog(WorkProfileUI workProfile) {
        this.workProfile = workProfile;
        if (validationErrors != null) {
            validationErrors.hide();
        }
        // For a new profile there is no rule, so no action or queue is selected explicitly.
        CallingRuleUI defaultRule = workProfile == null ? null : workProfile.getDefaultRule();
        nameInput.setValue(workProfile == null ? "" : workProfile.getName());
        actionBox.clear();
        for (RuleActionUI action : actionTemplates.values()) {
            actionBox.addItem(language.get(action.getDescription()), String.valueOf(action.getId()));
            // Selects the row whose id equals the rule's action id; the loop adds the row first,
            // so getItemCount() - 1 is that row's index.
            if (defaultRule != null && action.getId().equals(defaultRule.getActionId())) {
                actionBox.setSelectedIndex(actionBox.getItemCount() - 1);
            }
        }
        queuesBox.clear();
        for (QueueUI queue : queues) {
            queuesBox.addItem(queue.getName());
            // Uses contains on the rule's queues, so it relies on how QueueUI compares two queues.
            if (defaultRule != null && defaultRule.getQueues().contains(queue)) {
                queuesBox.setItemSelected(queuesBox.getItemCount() - 1, true);
            }
        }
    }

    public void removeQueues(List<QueueUI> queuesToRemove) {
        // Only the kept list changes; the queues box shows the change the next time showDialog
        // rebuilds it.
        queues.removeAll(queuesToRemove);
    }

    /**
     * Checks the inputs and hands the profile to the listener. Returns false, with the reason
     * shown, when the name is empty or used by another work profile.
     */
    public boolean apply() {
        String name = nameInput.getValue().trim();
        boolean isNew = workProfile == null;
        if (name.isEmpty()) {
            showError("error.gui.name.required");
            return false;
        }
        // A used name is only allowed when it is the edited profile's own name. With used names
        // {A, B}, editing A and keeping A passes, renaming A to B fails, and a new profile named A
        // fails.
        if (usedNames.contains(name) && (isNew || !name.equals(workProfile.getName()))) {
            showError("error.gui.workprofile.name.exists");
            return false;
        }
        WorkProfileUI profile = isNew ? new WorkProfileUI(name) : workProfile;
        // The old name is removed before the new one is added, so a rename leaves no stale entry;
        // a new profile has no old name to remove.
        if (!isNew) {
            usedNames.remove(profile.getName());
        }
        profile.setName(name);
        usedNames.add(name);
        CallingRuleUI defaultRule = profile.getDefaultRule();
        // With no action selected, the rule keeps its previous action id.
        if (actionBox.getSelectedIndex() >= 0) {
            defaultRule.setActionId(Integer.valueOf(actionBox.getValue(actionBox.getSelectedIndex())));
        }
        // The rule's queues are rebuilt from scratch, so a queue that is no longer selected is
        // dropped.
        defaultRule.getQueues().clear();
        // Row i stands for queues.get(i) because showDialog added the rows in list order.
        for (int i = 0; i < queuesBox.getItemCount(); i++) {
            if (queuesBox.isItemSelected(i)) {
                defaultRule.getQueues().add(queues.get(i));
            }
        }
        listener.onOk(profile, isNew);
        return true;
    }

    private void showError(String key) {
        // Without a validation widget the error is not shown, but apply still returns false.
        if (validationErrors != null) {
            validationErrors.displayErrorMessage(language.get(key));
            validationErrors.show();
        }
    }
}
