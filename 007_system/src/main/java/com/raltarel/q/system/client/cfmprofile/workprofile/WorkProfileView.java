/*
 * Composite widget that shows one WorkProfileWidget per non-deleted work profile, with an add
 * button and a closable dialog for creating or editing a profile. initDialog must run before
 * renderWorkProfiles, since it builds the widget listener, the dialog and the dialog listener that
 * rendering and the handlers use. The dialog is opened through the event bus: selecting a widget
 * or pressing add fires EditWorkProfileEvent, and its handler fills and centres the dialog. On OK
 * its listener passes new profiles to the presenter, which stores them and calls back
 * renderWorkProfiles.
 */
package com.raltarel.q.system.client.cfmprofile.workprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.cfmprofile.workprofile.widget.WorkProfileDialog;
import com.raltarel.q.system.client.cfmprofile.workprofile.widget.WorkProfileWidget;
import com.raltarel.q.system.client.events.DeleteSegmentationEvent;
import com.raltarel.q.system.client.events.DeleteSegmentationEventHandler;
import com.raltarel.q.system.client.events.EditWorkProfileEvent;
import com.raltarel.q.system.client.events.EditWorkProfileEventHandler;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.SegmentationRuleUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The work profile view.
 */
public class WorkProfileView extends Composite implements WorkProfilePresenter.View {

    /**
     * Defines the UI binder for WorkProfileView view.
     */
    interface WorkProfileViewUiBinder extends UiBinder<Widget, WorkProfileView> {
    }

    private static WorkProfileViewUiBinder uiBinder = GWT.create(WorkProfileViewUiBinder.class);
    private WorkProfilePresenter presenter;

    @UiField
    VerticalPanel workProfilePanel;
    @UiField
    Button addWorkProfileButton;

    /**
     * Set in initDialog and passed to each widget when the list is rendered.
     */
    private WorkProfileWidget.Listener workProfileListener;
    /**
     * Closable dialog box shell around the dialog content; both are rebuilt on every initDialog
     * call.
     */
    private DialogBoxClosable workProfileDialog;
    private WorkProfileDialog workProfileDialogContent;
    private WorkProfileDialog.Listener workProfileDialogListener;

    private EventBus eventBus;
    private QLanguage language;
    /**
     * Static, like the presenter's registrations: each visit builds a new view on the application
     * wide event bus, so rebinding must replace the handler that any earlier view added.
     */
    private static HandlerRegistration editWorkProfileRegistration;

    /**
     * Constructs a work profile view.
     * 
     * @param language
     *            is the language service to use.
     * @param presenter
     *            is the presenter for this view.
     * @param eventBus
     *            is the global event bus.
     */
    public WorkProfileView(QLanguage language, WorkProfilePresenter presenter, EventBus eventBus) {
        this.language = language;
        this.presenter = presenter;
        this.eventBus = eventBus;
        // Binding must come before the next line, because addWorkProfileButton is only filled in
        // by createAndBindUi.
        initWidget(uiBinder.createAndBindUi(this));
        addWorkProfileButton.setText(language.get("label.addWorkProfile"));
    }

    @Override
    public void initDialog(List<QueueUI> queues, Map<Integer, ConditionTemplateUI> conditionTemplates, Map<Integer, RuleActionUI> actionTemplates, Set<String> usedNames) {
        // Selecting a widget does not open the dialog directly; it fires EditWorkProfileEvent so
        // that the handler registered below does it. The left and top values are not used.
        workProfileListener = new WorkProfileWidget.Listener() {
            @Override
            public void onSelect(WorkProfileUI workProfile, int left, int top) {
                eventBus.fireEvent(new EditWorkProfileEvent(workProfile));
            }
        };
        workProfileDialogListener = new WorkProfileDialog.Listener() {
            @Override
            public void onOk(WorkProfileUI workProfile, boolean isNew) {
                if (isNew) {
                    presenter.addWorkProfile(workProfile);
                } else {
                    // For an edit, null is passed, which makes the presenter add nothing and only
                    // rerender the list.
                    presenter.addWorkProfile(null);
                }
            }
        };
        workProfileDialogContent = new WorkProfileDialog(language, workProfileDialogListener, queues, conditionTemplates, actionTemplates, usedNames);
        workProfileDialog = new DialogBoxClosable(language, "label.manageWorkProfile", workProfileDialogContent);
        // Validation errors from the content are shown in the dialog box's own error area.
        workProfileDialogContent.setValidationErrorWidget(workProfileDialog.getValidationErrors());
        workProfileDialog.addOkButton("label.ok", new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The dialog hides only when apply returns true; otherwise it stays open with the
                // user's input.
                boolean isOk = workProfileDialogContent.apply();
                if (isOk) {
                    workProfileDialog.hide();
                }
            }
        });
        // The handler captures this view's dialog fields, so an older view's handler is removed
        // first and only the newest view's dialog opens.
        if (editWorkProfileRegistration != null) {
            editWorkProfileRegistration.removeHandler();
        }
        editWorkProfileRegistration = eventBus.addHandler(EditWorkProfileEvent.TYPE, new EditWorkProfileEventHandler() {
            @Override
            public void editWorkProfile(WorkProfileUI workProfile) {
                workProfileDialogContent.showDialog(workProfile);
                workProfileDialog.center();
            }

            @Override
            public void editWorkProfile() {
                // The no-argument form, fired by the add button, opens the dialog with null rather
                // than an existing profile.
                workProfileDialogContent.showDialog(null);
                workProfileDialog.center();
            }
        });
        // When a service group's segmentation is deleted, its default queue and every segmentation
        // queue are removed from the dialog's choices; for example, a default queue plus two
        // segmentations gives three queues.
        eventBus.addHandler(DeleteSegmentationEvent.TYPE, new DeleteSegmentationEventHandler() {

            @Override
            public void deleteRule(ServiceGroupUI serviceGroup) {
                List<QueueUI> queues = new ArrayList<>();
                queues.add(serviceGroup.getDefaultQueue());
                List<SegmentationRuleUI> segmentations = serviceGroup.getSegmentations();
                for (SegmentationRuleUI segmentationItem : segmentations) {
                    queues.add(segmentationItem.getQueue());
                }
                workProfileDialogContent.removeQueues(queues);
            }
        });
    }

    @Override
    public void renderWorkProfiles(List<WorkProfileUI> workProfiles) {
        // Clearing first makes a rerender replace the list instead of appending to it; deleted
        // profiles stay in the list but get no widget.
        workProfilePanel.clear();
        for (WorkProfileUI workProfile : workProfiles) {
            if (!workProfile.isDeleted()) {
                workProfilePanel.add(new WorkProfileWidget(language, workProfile, workProfileListener, eventBus, presenter));
            }
        }
    }

    /**
     * Add a new WorkProfile.
     * 
     * @param event
     *            is the event to handle.
     */
    @UiHandler("addWorkProfileButton")
    public void addWorkProfile(ClickEvent event) {
        // Uses the same event handler as editing, through the no-argument form.
        eventBus.fireEvent(new EditWorkProfileEvent());
    }

    @Override
    public void showErrorMessage(String message) {
        // The string is a language key, and its translation is shown in the root layout's status
        // bar as an error.
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
    }

    @Override
    public void showErrorMessage(String message, String... params) {
        // The params fill placeholders in the translated message; for example, the presenter
        // passes the profile name and the reference text.
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message, params), StatusMessageView.Status.ERROR);
    }

}
