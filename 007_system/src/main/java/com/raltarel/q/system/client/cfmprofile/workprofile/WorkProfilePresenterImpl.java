/*
 * Presenter logic for the work profile list. initWorkProfileView gives the view the dialog data
 * and the list to show. It then binds event bus handlers that answer queue and service group usage
 * requests from the work profiles it was given. Those handlers are held in static registrations,
 * so a later init removes the earlier handler before adding its own, and answers always come from
 * the list passed to the latest init. addWorkProfile stores new profiles in the model's queuing
 * profile and rerenders the list. checkIfWorkProfileIsUsed asks the server where a profile is
 * referenced and runs the callback only when nothing refers to it. setView must come first, since
 * the other methods call into the view.
 */
package com.raltarel.q.system.client.cfmprofile.workprofile;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.raltarel.q.system.client.cfmprofile.CfmProfileModel;
import com.raltarel.q.system.client.cfmprofile.util.CFMEntityReferenceUtil;
import com.raltarel.q.system.client.cfmprofile.util.RuleConditionUtil;
import com.raltarel.q.system.client.cfmprofile.util.ServiceGroupUtil;
import com.raltarel.q.system.client.events.UpdateQueueEvent;
import com.raltarel.q.system.client.events.UpdateQueueEventHandler;
import com.raltarel.q.system.client.events.queueprofile.QueueUsageInWorkProfileRequestEvent;
import com.raltarel.q.system.client.events.queueprofile.QueueUsageInWorkProfileRequestEventHandler;
import com.raltarel.q.system.client.events.queueprofile.QueueUsageInWorkProfileResponseEvent;
import com.raltarel.q.system.client.events.queueprofile.ServiceGroupUsageInWorkProfileRequestEvent;
import com.raltarel.q.system.client.events.queueprofile.ServiceGroupUsageInWorkProfileRequestEventHandler;
import com.raltarel.q.system.client.events.queueprofile.ServiceGroupUsageInWorkProfileResponseEvent;
import com.raltarel.q.system.client.rpc.QueuingProfileRpcAsync;
import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.q.system.shared.domain.cfm.rules.CallingRuleUI;
import com.raltarel.q.system.shared.domain.cfm.rules.ConditionTemplateUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleActionUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleConditionUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.delete.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkProfilePresenterImpl implements WorkProfilePresenter {

    private View view;
    private CfmProfileModel model;
    private EventBus eventBus;
    private static HandlerRegistration workProfileStatusRegistration;
    private QueuingProfileRpcAsync queuingProfileRpc;
    /**
     * Static so that a presenter built later can remove the handler an earlier one put on the
     * application wide bus; null until the first bind.
     */
    private static HandlerRegistration workProfileQueueStatusRegistration;
    private static HandlerRegistration workProfileServiceGroupStatusRegistration;

    /**
     * Creates a WorkProfilePresenterImpl object.
     * 
     * @param model
     *            is the model containing the current queuing profile.
     * @param eventBus
     *            is the application wide event bus.
     * @param queuingProfileRpc
     *            is the rpc for synchronizing with queuing profile service.
     */
    public WorkProfilePresenterImpl(CfmProfileModel model, EventBus eventBus, QueuingProfileRpcAsync queuingProfileRpc) {
        this.model = model;
        this.eventBus = eventBus;
        this.queuingProfileRpc = queuingProfileRpc;
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void initWorkProfileView(final List<WorkProfileUI> workProfiles, final List<QueueUI> queues, final Map<Integer, ConditionTemplateUI> callingRuleConditions, Map<Integer, RuleActionUI> actionTemplates) {
        // The dialog is set up before rendering because renderWorkProfiles hands each widget the
        // listener that the view's initDialog creates.
        view.initDialog(queues, callingRuleConditions, actionTemplates, model.getUsedWorkProfileNames());
        view.renderWorkProfiles(workProfiles);
        // On a queue rename, rewrites the old name to the new one in the conditions of every
        // exception rule in the model's work profiles; the queuing type argument is not used.
        eventBus.addHandler(UpdateQueueEvent.TYPE, new UpdateQueueEventHandler() {

            @Override
            public void updateName(String oldName, QueueUI newQueueData, ServiceGroupUI.QueuingType queuingType) {
                updateQueueNameInConditionValues(callingRuleConditions, oldName, newQueueData.getName());
            }
        });
        bindWorkProfileQueueStatusEventHandler(workProfiles);
        bindWorkProfileServiceGroupQueuesStatusEventHandler(workProfiles);
    }

    /**
     * Removing the previous registration first keeps a handler bound to an older list from also
     * answering the request.
     */
    private void bindWorkProfileQueueStatusEventHandler(final List<WorkProfileUI> workProfiles) {
        if (workProfileQueueStatusRegistration != null) {
            workProfileQueueStatusRegistration.removeHandler();
        }
        workProfileQueueStatusRegistration = eventBus.addHandler(QueueUsageInWorkProfileRequestEvent.TYPE, new QueueUsageInWorkProfileRequestEventHandler() {

            @Override
            public void requestWorkProfileStatus(QueueUI queue) {
                List<WorkProfileUI> workProfilesUsingQueue = getWorkProfilesUsingQueue(queue, workProfiles);
                eventBus.fireEvent(new QueueUsageInWorkProfileResponseEvent(queue, workProfilesUsingQueue));
            }
        });
    }

    /**
     * Deleted profiles are skipped; for example, profiles A (deleted) and B both naming queue Q
     * give [B], and an empty list gives an empty result.
     */
    private List<WorkProfileUI> getWorkProfilesUsingQueue(QueueUI queue, List<WorkProfileUI> workProfiles) {
        List<WorkProfileUI> result = new ArrayList<>();
        for (WorkProfileUI workProfileItem : workProfiles) {
            if (!workProfileItem.isDeleted() && isWorkProfileUsingQueue(workProfileItem, queue)) {
                result.add(workProfileItem);
            }
        }
        return result;
    }

    private void bindWorkProfileServiceGroupQueuesStatusEventHandler(final List<WorkProfileUI> workProfiles) {
        if (workProfileServiceGroupStatusRegistration != null) {
            workProfileServiceGroupStatusRegistration.removeHandler();
        }
        workProfileServiceGroupStatusRegistration = eventBus.addHandler(ServiceGroupUsageInWorkProfileRequestEvent.TYPE, new ServiceGroupUsageInWorkProfileRequestEventHandler() {

            @Override
            public void workProfilesUsingServiceGroupRequest(ServiceGroupUI serviceGroup) {
                List<WorkProfileUI> workProfilesUsingServiceGroup = getWorkProfilesUsingQueuesInServiceGroup(serviceGroup, workProfiles);
                eventBus.fireEvent(new ServiceGroupUsageInWorkProfileResponseEvent(serviceGroup, workProfilesUsingServiceGroup));
            }
        });
    }

    /**
     * A profile counts if any rule names any non-deleted queue of the group; the contains check
     * stops a profile that uses two of the group's queues, say Q1 and Q2, from being added twice.
     */
    private List<WorkProfileUI> getWorkProfilesUsingQueuesInServiceGroup(ServiceGroupUI serviceGroup, List<WorkProfileUI> workProfiles) {
        List<WorkProfileUI> result = new ArrayList<>();
        List<QueueUI> queues = ServiceGroupUtil.getNoneDeletedQueues(serviceGroup);
        for (WorkProfileUI workProfileItem : workProfiles) {
            for (QueueUI queueItem : queues) {
                if (!workProfileItem.isDeleted() && isWorkProfileUsingQueue(workProfileItem, queueItem) && !result.contains(workProfileItem)) {
                    result.add(workProfileItem);
                }
            }
        }
        return result;
    }

    /**
     * Checks the default rule first, then each exception rule, and returns on the first match;
     * contains depends on QueueUI equality, and the default rule must not be null since it is
     * dereferenced.
     */
    private boolean isWorkProfileUsingQueue(WorkProfileUI workProfileItem, QueueUI queue) {
        if (workProfileItem.getDefaultRule().getQueues().contains(queue)) {
            return true;
        }
        for (CallingRuleUI callingRuleItem : workProfileItem.getExceptionRules()) {
            if (callingRuleItem.getQueues().contains(queue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument adds nothing and only rerenders; the view passes null after an existing
     * profile is edited, so the redrawn list shows the edit.
     */
    @Override
    public void addWorkProfile(WorkProfileUI workProfile) {
        if (workProfile != null) {
            model.getQueuingProfile().getWorkProfiles().add(workProfile);
        }
        view.renderWorkProfiles(model.getQueuingProfile().getWorkProfiles());
    }

    /**
     * Each condition's template description is looked up so RuleConditionUtil can locate queue
     * names in the condition values; every condition's template id must be a key of the map,
     * otherwise get returns null and getDescription throws.
     */
    private void updateQueueNameInConditionValues(Map<Integer, ConditionTemplateUI> callingRuleConditions, String oldName, String newName) {
        for (WorkProfileUI workProfile : model.getQueuingProfile().getWorkProfiles()) {
            for (CallingRuleUI rule : workProfile.getExceptionRules()) {
                for (RuleConditionUI condition : rule.getConditions()) {
                    String template = callingRuleConditions.get(condition.getConditionTemplateId()).getDescription();
                    RuleConditionUtil.updateQueueNameInConditionValues(template, condition, oldName, newName);
                }
            }
        }
    }

    /**
     * Profile references are checked before branch references, so when both exist only the profile
     * message shows. The callback runs only when both reference fields are null. An RPC failure
     * passes the exception message to the view as the message key.
     */
    @Override
    public void checkIfWorkProfileIsUsed(Integer id, final String name, final ResponseCallback responseCallback) {
        CommonAsyncCallback<CFMEntityReferencesUI> callback = new CommonAsyncCallback<CFMEntityReferencesUI>() {
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(CFMEntityReferencesUI result) {
                if (result.getReferencedEquipmentProfileUnits() != null) {
                    view.showErrorMessage("error.gui.workprofile.used.in.profile", name, CFMEntityReferenceUtil.getProfileReferences(result));
                } else if (result.getReferencedBranchProfileUnits() != null) {
                    view.showErrorMessage("error.gui.workprofile.used.in.branch", name, CFMEntityReferenceUtil.getBranchReferences(result));
                } else {
                    responseCallback.onResponse();
                }
            }
        };
        queuingProfileRpc.checkWhereWorkProfileIsUsed(id, callback);
    }
}
