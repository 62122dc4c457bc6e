/*
 * Drives the equipment profile screen of one branch profile. Each action sends a request through
 * the equipment profile or branch profile RPC service, with a CommonAsyncCallback that reports
 * failures through view.showErrorMessage and pushes results into the view on success. The
 * constructor asks for the branch profile name for the breadcrumb, and onStart loads the profile
 * list, attaching the view to the content panel only once the list arrives. Unit ids queued
 * through addUnitIdToDeleteList are sent with the next save and dropped after it succeeds. setView
 * must be called before any reply arrives, because the callbacks use the view.
 */
package com.raltarel.q.system.client.equipmentprofile;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.rpc.BranchProfileRpcAsync;
import com.raltarel.q.system.client.rpc.EquipmentProfileRpcAsync;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class EquipmentProfileActivity extends CommonActivity implements EquipmentProfilePresenter {
    private View view;
    private EquipmentProfileRpcAsync equipmentProfileRpc;
    private BranchProfileRpcAsync branchProfileRpc;
    private QLanguage language;
    /**
     * Scopes the profile list, the breadcrumb name, each save and the lookups of surface
     * applications, services, queues and work profiles.
     */
    private Integer branchProfileId;
    private AcceptsOneWidget contentPanel;
    /**
     * Ids of units removed on the client that the server has not yet deleted; the whole list goes
     * with each save request.
     */
    private List<Integer> unitsToDelete = new ArrayList<Integer>();

    public EquipmentProfileActivity(EquipmentProfileRpcAsync equipmentProfileRpc,  BranchProfileRpcAsync branchProfileRpc, QLanguage language,Integer branchProfileId){
        this.equipmentProfileRpc = equipmentProfileRpc;
        this.branchProfileRpc = branchProfileRpc;
        this.language = language;
        this.branchProfileId = branchProfileId;
        this.unitsToDelete.clear();
        // The request leaves during construction, before setView can run, so the view has to be
        // set before the reply comes back, because the error path uses it.
        getBranchProfileInfo();
    }

    public void setView(View view) {
        this.view = view;
    }

    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        this.contentPanel = panel;
        // Passes true so the first profile is selected when the list is rendered.
        getUnitProfiles(true);
    }

    @Override
    public void markAsDirty(boolean dirty) {
        this.view.markAsDirty(dirty);
    }

    @Override
    public void getBranchProfileInfo() {
     CommonAsyncCallback<String> callback = new CommonAsyncCallback<String>(){
         public void onError(Throwable caught) {
             view.showErrorMessage(caught.getMessage());
         }
         @Override
         public void onSuccess(String name) {
           RootLayoutPresenterFactory.getPresenter().updateBreadcrumb(name);
         }
     };
        branchProfileRpc.getName(this.branchProfileId, callback);
    }

    @Override
    public void getUnitProfiles(final boolean selectFirstItem) {
        CommonAsyncCallback<List<EquipmentProfileListUI>> callback = new CommonAsyncCallback<List<EquipmentProfileListUI>>(){

            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }
            @Override
            public void onSuccess(List<EquipmentProfileListUI> result) {
                // The view is attached on every successful load, including the reloads after a
                // save or delete, and only once the data is there.
                contentPanel.setWidget(view);
                view.renderUnitProfileList(result, selectFirstItem);
                // A freshly rendered list has no unsaved edits, so the dirty flag is reset.
                view.markAsDirty(false);
            }
        };
        equipmentProfileRpc.getEquipmentProfiles(branchProfileId, callback);
    }

    @Override
    public void saveUnitProfile(EquipmentProfileListUI equipmentProfile) {
        CommonAsyncCallback<EquipmentProfileListUI> callback = new CommonAsyncCallback<EquipmentProfileListUI>(){

            public void onError(Throwable caught) {

                view.showErrorMessage(caught.getMessage());

                QGwtException qe = (QGwtException) caught;
                // When the exception carries parameters, they are passed as arguments for its
                // message key; otherwise the message alone is shown.
                List<String> params = qe.getParameters();
                if (params != null) {
                    view.showErrorMessage(qe.getMessage(), params.toArray(new String[params.size()]));
                } else {
                    view.showErrorMessage(qe.getMessage());
                }
            }
            @Override
            public void onSuccess(EquipmentProfileListUI equipmentProfile) {
                view.showSuccessMessage("label.equipmentProfileSaved");
                // The server has applied the queued deletions, so the list is emptied before the
                // saved profile (by the id the server returned) and the profile list are reloaded.
                clearUnitsToDeleteList();
                getEquipmentProfile(equipmentProfile.getId());
                // False tells the view not to select the first item, unlike the initial load and
                // the reload after a delete.
                getUnitProfiles(false);
            }
        };

        // The branch id is set here, before validation, so callers need not fill it in.
        equipmentProfile.setBranchProfileId(this.branchProfileId);
        // validate() shows the error message itself when validation fails
        if (validate(equipmentProfile)) {
            equipmentProfileRpc.saveEquipmentProfile(equipmentProfile, unitsToDelete, callback);
        }
    }

    /**
     * Returns false and shows one localized message, from the first violation the set's iterator
     * yields, when any constraint fails. If ValidationUtil.validate throws, the violation set is
     * empty and the profile counts as valid, so the save goes ahead.
     */
    private boolean validate(EquipmentProfileListUI equipmentProfile) {
        boolean valid = true;

        Set<ConstraintViolation<EquipmentProfileListUI>> violations;
        try {
            violations = ValidationUtil.validate(equipmentProfile);
        } catch (Exception e) {
            violations = new HashSet<ConstraintViolation<EquipmentProfileListUI>>();
        }
        if (!violations.isEmpty()) {
            valid = false;
            String errorMessage = ValidationUtil.violationToString(violations.iterator().next(), language);
            this.view.showErrorMessage(errorMessage);
        }

        return valid;
    }

    @Override
    public void getEquipmentProfile(Integer id) {
        CommonAsyncCallback<EquipmentProfileListUI> callback = new CommonAsyncCallback<EquipmentProfileListUI>(){

            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }
            @Override
            public void onSuccess(EquipmentProfileListUI equipmentProfile) {
                view.showEquipmentProfile(equipmentProfile);
            }
        };
        equipmentProfileRpc.getEquipmentProfile(id, callback);
    }

    @Override
    public void deleteEquipmentProfile(Integer id) {
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>(){

            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }
            @Override
            public void onSuccess(Void voidResult) {
                view.showSuccessMessage("label.equipmentProfileDeleted");
                // The deleted profile is gone, so the list is reloaded with its first item
                // selected.
                getUnitProfiles(true);
            }
        };
        equipmentProfileRpc.deleteEquipmentProfile(id, callback);
    }

    @Override
    public void getUnitTypes() {
        CommonAsyncCallback<List<BasicUnitTypeUI>> callback = new CommonAsyncCallback<List<BasicUnitTypeUI>>() {

            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<BasicUnitTypeUI> result) {
                view.fillAddUnitDialog(result);
            }
        };
        equipmentProfileRpc.getUnitTypes(callback);
    }

    @Override
    public void createUnitFromUnitType(String unitTypeName) {
        CommonAsyncCallback<UnitUI> callback = new CommonAsyncCallback<UnitUI>() {

            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(UnitUI result) {
                // The new unit goes into the selected profile and gets a settings widget before
                // the dialog closes; on failure the dialog stays open because onError does not
                // hide it.
                view.addUnitToSelectedEquipmentProfile(result);
                view.createAndAddEquipmentWidgetToSettingsPanel(result);
                view.hideAddUnitDialog();
            }
        };
        equipmentProfileRpc.createUnitFromUnitType(unitTypeName, callback);
    }

    /**
     * Only unitId is sent to the server; tempUnitId and the widget are carried in the callback for
     * the view's removal on success. Nothing is removed on the client unless the server allows it.
     */
    @Override
    public void validateCanDeleteProfileUnit(Integer selectedEquipmentProfileId, final Integer unitId, final Integer tempUnitId, final EquipmentWidget widgetToRemoveFromGui) {
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
            public void onError(Throwable caught) {
                // Only called when the server reports that this profile unit cannot be deleted.
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(Void result) {
                view.deleteProfileUnitClientSide(unitId, tempUnitId, widgetToRemoveFromGui);
            }
        };
        equipmentProfileRpc.validateCanDeleteProfileUnit(selectedEquipmentProfileId, unitId, callback);
    }

    /**
     * This and the following lookups hand the caller's callback straight to the RPC, so the caller
     * handles errors and nothing is shown in the view here.
     */
    @Override
    public void getUnitsOfType(String typeAsString, UnitParameterUI param, Integer selectedEquipmentProfileId, AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getUnitOfType(typeAsString, selectedEquipmentProfileId, param, callback);
    }

    @Override
    public void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getSurfaceApplications(this.branchProfileId, param, callback);
    }

    @Override
    public void getServices(AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getServices(this.branchProfileId, callback);
    }

    @Override
    public void getQueues(AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getQueues(this.branchProfileId, callback);
    }

    @Override
    public void getWorkProfiles(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getWorkProfiles(this.branchProfileId, param, callback);
    }

    @Override
    public QLanguage getLanguage() {
        return language;
    }

    @Override
    public void addUnitIdToDeleteList(Integer unitId) {
        // Duplicates are not checked; the same id added twice is sent twice.
        unitsToDelete.add(unitId);
    }

    @Override
    public void clearUnitsToDeleteList() {
        unitsToDelete.clear();
    }

    @Override
    public Integer getSelectedEquipmentProfileId() {
        // Read from the view each time; the activity keeps no selection of its own.
        return view.getSelectedEquipmentProfileId();
    }

    @Override
    public void getTicketTemplates(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        equipmentProfileRpc.getTicketTemplates(callback);
    }

}
