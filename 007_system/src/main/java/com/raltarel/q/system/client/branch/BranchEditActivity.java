/*
 * Drives the screen for creating or editing one branch: it loads data over the branch RPC service,
 * pushes it into a view, validates the edited branch, and saves or publishes it. Each RPC is
 * asynchronous; its callback updates the view, and most callbacks also attach the view to the
 * content panel, so whichever answer arrives first makes the screen visible. The branch being
 * edited is held in currentBranch. The view fills it from its form before a save or publish, and
 * every validation step reads it. A null selectedBranchId marks a new branch; after a save it
 * holds the id the server returned.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.ClientFactory;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.util.QGwtStringUtils;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * setView must be called before onStart, because onStart and its callbacks use branchView at once.
 * For a new branch, setPreSelectedBranchProfile must also be called before onStart, since onStart
 * reads branchProfileId only once.
 */
public class BranchEditActivity extends CommonActivity implements BranchEditPresenter {

    /**
     * Context name handed to ValidationUtil.validateParameters when unit parameters are checked.
     */
    private static final String BRANCH = "branch";
    private BranchEditPresenter.View branchView;
    /**
     * Null until a branch is loaded or saved. It picks the load path in onStart, the target place
     * in cancel, and the branch that publishConfiguration publishes.
     */
    private Integer selectedBranchId = null;
    private ClientFactory clientFactory;
    /**
     * Shared by all validation and lookup methods. While an existing branch is still loading it
     * stays null, so loadUnits and the get lookups must not run before getSelectedBranch succeeds.
     */
    private BranchUI currentBranch = null;
    private AcceptsOneWidget contentPanel;
    /**
     * Guards setViewToPanel so the view is attached to contentPanel at most once, however many
     * callbacks return.
     */
    private boolean viewSet = false;
    private boolean isDirty = false;
    /**
     * Read only in onStart, where it becomes the profile of a brand-new branch.
     */
    private Integer branchProfileId;

    public BranchEditActivity(ClientFactory clientFactory, Integer selectedBranchId) {
        this.clientFactory = clientFactory;
        this.selectedBranchId = selectedBranchId;
    }

    @Override
    public void markAsDirty() {
        isDirty = true;
    }

    @Override
    public void setView(BranchEditPresenter.View view) {
        branchView = view;
    }

    @Override
    public void setPreSelectedBranchProfile(Integer branchProfileId) {
        this.branchProfileId = branchProfileId;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        contentPanel = panel;
        getTimeZones();
        if (selectedBranchId != null) {
            getSelectedBranch();
        } else {
            currentBranch = new BranchUI();
            currentBranch.setBranchProfileId(branchProfileId);
            branchView.setSelectedBranch(currentBranch);
            getBranchParameters(currentBranch);
            populateSelections();
        }
        checkLicense();
    }

    /**
     * Used only for a new branch. The server's parameter list is stored on the branch so that
     * branchIsValid can check it, and is then shown.
     */
    private void getBranchParameters(final BranchUI branch) {
        CommonAsyncCallback<List<BranchParameterUI>> callback = new CommonAsyncCallback<List<BranchParameterUI>>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                // The view is attached on failure as well, so the error message appears on a
                // visible screen.
                setViewToPanel();
            }

            @Override
            public void onSuccess(List<BranchParameterUI> result) {
                setViewToPanel();
                branch.setBranchParameters(result);
                branchView.showBranchParameters(result);
            }
        };
        clientFactory.getBranchRpc().getBranchParameters(callback);
    }

    /**
     * Fills the time-zone list and preselects the server's default. The list needs at least one
     * entry, since its last entry is taken off as the default; for example, [A, B, C] shows A and
     * B with C selected.
     */
    private void getTimeZones() {
        CommonAsyncCallback<List<String>> callback = new CommonAsyncCallback<List<String>>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                setViewToPanel();
            }

            @Override
            public void onSuccess(List<String> result) {
                setViewToPanel();
                // The last entry is the time zone to preselect, not part of the list
                String tz = result.get(result.size() - 1);
                result.remove(result.size() - 1);
                branchView.setTimeZones(result, tz);
            }
        };
        clientFactory.getBranchRpc().getTimeZones(callback);
    }

    private void getSelectedBranch() {
        // Save and publish stay disabled until the branch arrives, so neither can run on an
        // unfilled form. They are enabled again only once a branch is loaded.
        branchView.disableSaveAndPublish();
        CommonAsyncCallback<BranchUI> callback = new CommonAsyncCallback<BranchUI>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                setViewToPanel();
                // On a first load currentBranch is still null, so a failed fetch leaves save and
                // publish disabled.
                if (currentBranch != null) {
                    branchView.enableSaveAndPublish();
                }
            }

            @Override
            public void onSuccess(BranchUI result) {
                setViewToPanel();
                currentBranch = result;
                selectedBranchId = result.getId();
                // The loaded branch is validated at once, so the view's valid flag matches the
                // stored data; a failing check also shows its error message.
                branchView.setValid(branchIsValid());
                branchView.setDirty(false);
                branchView.setSelectedBranch(currentBranch);
                branchView.populateBranch(currentBranch);
                populateSelections();
                // Fetches the time zones again to preselect the branch's own zone. If this answer
                // arrives after the one from getTimeZones, it replaces the server default.
                setTimeZone(currentBranch.getTimeZone());
                branchView.enableSaveAndPublish();
            }
        };
        clientFactory.getBranchRpc().getBranch(selectedBranchId, callback);
    }

    /**
     * Sends the same request as getTimeZones, so the list again needs at least one entry. For [A,
     * B, C] and tzId B, the view gets [A, B] with B selected.
     */
    private void setTimeZone(final String tzId) {
        CommonAsyncCallback<List<String>> callback = new CommonAsyncCallback<List<String>>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                setViewToPanel();
            }

            @Override
            public void onSuccess(List<String> result) {
                setViewToPanel();
                // Drop the trailing default entry and preselect the branch's own time zone
                result.remove(result.size() - 1);
                branchView.setTimeZones(result, tzId);
            }
        };
        clientFactory.getBranchRpc().getTimeZones(callback);
    }

    /**
     * Goes to the EDIT place with the branch id when one is known, and without an id otherwise.
     */
    @Override
    public void cancel() {
        if (selectedBranchId != null) {
            clientFactory.getPlaceController().goTo(new BranchPlace(BranchPlace.Action.EDIT, selectedBranchId));
        } else {
            clientFactory.getPlaceController().goTo(new BranchPlace(BranchPlace.Action.EDIT));
        }
    }

    /**
     * Copies the form into currentBranch, then sends it only if branchIsValid passes. A failed
     * check has already shown its message, and no request is made.
     */
    @Override
    public void save() {
        CommonAsyncCallback<BranchUI> callback = new CommonAsyncCallback<BranchUI>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                // A server-side failure marks the form invalid as well.
                branchView.setValid(false);
            }

            @Override
            public void onSuccess(BranchUI result) {
                branchView.showSuccessMessage("label.branch.saved");
                setViewToPanel();
                // The server's copy replaces the local branch and its id becomes selectedBranchId,
                // so from now on cancel and publishConfiguration treat a new branch as an existing
                // one.
                currentBranch = result;
                selectedBranchId = result.getId();
                branchView.setSelectedBranch(currentBranch);
                branchView.setDirty(false);
                branchView.setValid(true);
                branchView.populateBranch(currentBranch);
                populateSelections();
            }
        };
        branchView.fillBranchValues(currentBranch);
        if (branchIsValid()) {
            clientFactory.getBranchRpc().saveBranch(currentBranch, callback);
        }
    }

    /**
     * An RPC failure is treated the same as an invalid license.
     */
    @Override
    public void checkLicense() {
        CommonAsyncCallback<Boolean> callback = new CommonAsyncCallback<Boolean>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                branchView.setLicensed(false);
            }

            @Override
            public void onSuccess(Boolean licensed) {
                branchView.setLicensed(licensed);
                if (!licensed) {
                    branchView.showWarningMessage("label.licenseNotValidPublish");
                }
            }
        };
        clientFactory.getBranchRpc().checkLicense(callback);
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that fails, showing a single
     * message. The order is: branch parameter values, then UnitId values unique across units, then
     * identifier logic ids, names, and logic ids per type. Unit parameter and count errors are
     * gathered before the identifier checks but reported only at the end, together with the
     * bean-validation constraints on the branch.
     */
    private boolean branchIsValid() {
        QLanguage language = clientFactory.getLanguage();
        for (BranchParameterUI branchParameter : currentBranch.getBranchParameters()) {
            if (!branchParameter.isValueValid()) {
                branchView.showErrorMessage("'" + branchParameter.getValue() + "' "
                        + language.get("error.gui.branch.valueIsInvalidFor") + " '"
                        + language.get(branchParameter.getKey()) + "'.");
                branchView.setValid(false);
                return false;
            }
        }

        // Collects UnitId values over every unit, so the same value in two units fails. For
        // example, values 4, 7, 4 fail at the second 4, and the message names that unit.
        Set<String> unitIds = new HashSet<String>();

        for (UnitUI ui : currentBranch.getUnits()) {
            for (UnitParameterUI param : ui.getParameters()) {
                if (param.getParameterType() == UnitParameterType.UnitId) {
                    if (!unitIds.contains(param.getValue())) {
                        unitIds.add(param.getValue());
                    } else {
                        branchView.showErrorMessage(language.get("error.gui.branch.unit.unitid.nonunique",
                                param.getValue(), ui.getName()));
                        branchView.setValid(false);
                        return false;
                    }
                }
            }
        }

        // A set, so identical messages from several units are reported once.
        Collection<String> parameterErrors = new HashSet<String>();

        for (BranchUnitUI branchUnitUi : currentBranch.getUnits()) {
            // Disabled units are skipped for the parameter and count checks, but not for the
            // identifier checks below.
            if (!branchUnitUi.getDisabled()) {
                parameterErrors.addAll(ValidationUtil.validateParameters(branchUnitUi.getName(),
                        branchUnitUi.getParameters(), clientFactory.getLanguage(), BRANCH));

                // Adds to parameterErrors and may clamp the unit's count.
                validateNumberOfUnits(language, parameterErrors, branchUnitUi);
            }
        }
        
        if (!isAllLogicIdIntegers(currentBranch.getUnits())) {
        	return false;
        }
        
        if (!isBranchUnitIdentifierNamesUniqueForTypes(currentBranch.getUnits())) {
        	return false;
        }
        
        if (!isBranchUnitIdentifierLogicIdsUniquePerType(currentBranch.getUnits(), 
        		"DISPLAY_POINT",
        		"SERVICE_POINT",
        		"ENTRY_POINT")) {
        	return false;
        }

        // When both constraint violations and parameter errors exist, only the first constraint
        // violation is shown.
        Set<ConstraintViolation<BranchUI>> violations = ValidationUtil.validate(currentBranch);
        if (violations.size() == 0 && parameterErrors.size() == 0) {
            branchView.setValid(true);
            return true;
        } else {
            if (!violations.isEmpty()) {
                String errorMessage = ValidationUtil.violationToString(violations.iterator().next(), new QBundleLanguage());
                branchView.showErrorMessage(errorMessage);
            } else if (!parameterErrors.isEmpty()) {
                branchView.showErrorMessage((language.get("error.gui.branch.unit.parameter.invalid")) + " "
                        + toStrList(parameterErrors));
            }
            branchView.setValid(false);

            return false;
        }
    }
    
    /**
     * Fails when any identifier in any unit has a logic id below 1, such as 0 or -3.
     */
    private boolean isAllLogicIdIntegers(List<BranchUnitUI> branchUnits) {
    	for (BranchUnitUI branchUnitItem : branchUnits) {
            List<UnitIdentifierUI> unitIdentifiers = branchUnitItem.getUnitIdentifiers();
            for (UnitIdentifierUI unitIdentifiers1 : unitIdentifiers) {
                int unitIdentifiersLogicId = unitIdentifiers1.getLogicId();
                if (unitIdentifiersLogicId < 1) {
                    QLanguage language = clientFactory.getLanguage();
                    String errorMessage = language.get("error.gui.branch.identifier.logicId.invalid");
                    branchView.showErrorMessage(errorMessage);
                    return false;
                } 
            }
        }
    	return true;
    }
    
    /**
     * Each given type is checked on its own, so one logic id may appear once under DISPLAY_POINT
     * and once under SERVICE_POINT. The first type with duplicates is reported, with all its
     * duplicate ids joined by commas.
     */
    private boolean isBranchUnitIdentifierLogicIdsUniquePerType(List<BranchUnitUI> branchUnits, String... types) {
        for (String typeItem : types) {
            Set<String> duplicateLogicIds = getBranchUnitIdentifierDuplicateLogicIdsForType(branchUnits, typeItem);
            if (!duplicateLogicIds.isEmpty()) {
                QLanguage language = clientFactory.getLanguage();
                String errorMessage = language.get("error.gui.branch.identifier.logicId.nonunique", 
                        typeItem, 
                        QGwtStringUtils.join(duplicateLogicIds, ", "));
                showErrorMessage(errorMessage);
                return false;
            }
        }
        
        return true;
    }

    /**
     * Names must be unique over all identifiers of all units, whatever their type.
     */
    private boolean isBranchUnitIdentifierNamesUniqueForTypes(List<BranchUnitUI> branchUnits) {
        Set<String> duplicateNames = getBranchUnitIdentifierDuplicateNames(branchUnits);
        if (!duplicateNames.isEmpty()) {
            QLanguage language = clientFactory.getLanguage();
            String errorMessage = language.get("error.gui.branch.identifier.name.nonunique", 
                    QGwtStringUtils.join(duplicateNames, ", "));
            showErrorMessage(errorMessage);
            return false;
        }
        
        return true;
    }
    
    /**
     * Only units whose type equals the given string are examined. Each id seen before is recorded
     * as a duplicate, so ids 2, 5, 2, 2 give the set holding 2.
     */
    private Set<String> getBranchUnitIdentifierDuplicateLogicIdsForType(List<BranchUnitUI> branchUnits, String type) {
        Set<Integer> logicIds = new HashSet<Integer>();
        Set<String> duplicateLogicIds = new HashSet<String>();
        for (BranchUnitUI branchUnitItem : branchUnits) {
            if (!branchUnitItem.getType().equals(type)) {
                continue;
            }
            List<UnitIdentifierUI> unitIdentifiers = branchUnitItem.getUnitIdentifiers();
            for (UnitIdentifierUI unitIdentifierItem : unitIdentifiers) {
                Integer unitIdentifierLogicId = unitIdentifierItem.getLogicId();
                if (logicIds.contains(unitIdentifierLogicId)) {
                    duplicateLogicIds.add(unitIdentifierLogicId.toString());
                }
                logicIds.add(unitIdentifierLogicId);
            }
        }
        
        return duplicateLogicIds;
    }
    
    /**
     * Uses the same scheme as the logic-id search but on names across every unit; names A, B, A
     * give the set holding A.
     */
    private Set<String> getBranchUnitIdentifierDuplicateNames(List<BranchUnitUI> branchUnits) {
        Set<String> names = new HashSet<String>();
        Set<String> duplicateNames = new HashSet<String>();
        for (BranchUnitUI branchUnitItem : branchUnits) {
            List<UnitIdentifierUI> unitIdentifiers = branchUnitItem.getUnitIdentifiers();
            for (UnitIdentifierUI unitIdentifierItem : unitIdentifiers) {
                String unitIdentifierName = unitIdentifierItem.getName();
                if (names.contains(unitIdentifierName)) {
                    duplicateNames.add(unitIdentifierName);
                }
                names.add(unitIdentifierName);
            }
        }
        
        return duplicateNames;
    }
    
    private void showErrorMessage(String errorMessage) {
        branchView.showErrorMessage(errorMessage);
    }

    /**
     * Each message is followed by a line break, including the last.
     */
    private String toStrList(Collection<String> parameterViolations) {
        StringBuilder buf = new StringBuilder();
        for (String msg : parameterViolations) {
            buf.append(msg).append("\n");
        }
        return buf.toString();
    }

    /**
     * A count above the unit's maximum adds an error. A count below 1 is set to 1 on the unit
     * itself, so validation also edits currentBranch. A check is skipped when a value it needs is
     * null. For example, maximum 3 with count 5 is an error, while count 0 becomes 1.
     */
    private void validateNumberOfUnits(QLanguage language, Collection<String> parameterErrors, BranchUnitUI branchUnitUi) {
        if (branchUnitUi.getNumberOfUnits() != null && branchUnitUi.getMaxNoOfUnits() != null
                && branchUnitUi.getNumberOfUnits() > branchUnitUi.getMaxNoOfUnits()) {
            parameterErrors.add(language.get("error.gui.branch.unit.nounits.invalid"));
        } else if (branchUnitUi.getNumberOfUnits() != null && branchUnitUi.getNumberOfUnits() < 1){
            branchUnitUi.setNumberOfUnits(1);
        }
    }

    /**
     * Asks the server for the form's option lists and hands them to the view.
     */
    @Override
    public void populateSelections() {
        CommonAsyncCallback<BranchSelectionsUI> callback = new CommonAsyncCallback<BranchSelectionsUI>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
                setViewToPanel();
            }

            @Override
            public void onSuccess(BranchSelectionsUI result) {
                setViewToPanel();
                branchView.populateSelections(result);
            }
        };
        clientFactory.getBranchRpc().getSelections(callback);
    }

    /**
     * Uses currentBranch's id, which is null for a branch not yet saved. The returned units are
     * passed to the view and not stored on currentBranch here.
     */
    @Override
    public void loadUnits(int operationProfileId, int equipmentProfileId) {
        CommonAsyncCallback<List<BranchUnitUI>> unitsCallback = new CommonAsyncCallback<List<BranchUnitUI>>() {
            @Override
            public void onError(Throwable caught) {
                branchView.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<BranchUnitUI> result) {
                branchView.renderUnits(result);
            }
        };
        clientFactory.getBranchRpc().getBranchUnits(currentBranch.getId(), operationProfileId, equipmentProfileId,
                unitsCallback);
    }

    /**
     * Validates the current form just as save does, but publishes by selectedBranchId, that is,
     * the last loaded or saved branch. Form values are checked here but not sent with this call.
     */
    @Override
    public void publishConfiguration() {
        CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
            @Override
            public void onError(Throwable caught) {
            	// The first parameter of a QGwtException, if present, is passed on with the
            	// message; otherwise an empty string is passed.
            	String jiqlVersion = "";
            	if (caught instanceof QGwtException){
            		List<String> parameters = ((QGwtException) caught).getParameters();
            		if (parameters != null && parameters.size() > 0){
            			jiqlVersion = parameters.get(0);
            		}
            	}
                branchView.showErrorMessage(caught.getMessage(), jiqlVersion);
            }

            @Override
            public void onSuccess(Void voidResult) {
                branchView.showSuccessMessage("label.configurationPublishedSuccessfully");
            }
        };
        branchView.fillBranchValues(currentBranch);
        if (branchIsValid()) {
            clientFactory.getBranchRpc().publishConfiguration(selectedBranchId, callback);
        }
    }

    /**
     * Attaches the view the first time any callback calls this; later calls do nothing.
     */
    private void setViewToPanel() {
        if (!viewSet) {
            contentPanel.setWidget(branchView);
            viewSet = true;
        }
    }

    @Override
    public BranchUI getCurrentBranch() {
        return currentBranch;
    }

    @Override
    public void getServices(AsyncCallback<List<SelectItemUI>> callback) {
        // Services are looked up by the branch profile currently set on currentBranch.
        clientFactory.getBranchRpc().getServices(currentBranch.getBranchProfileId(), callback);
    }

    @Override
    public void getQueues(AsyncCallback<List<SelectItemUI>> callback) {
        clientFactory.getBranchRpc().getQueues(currentBranch.getBranchProfileId(), callback);
    }

    @Override
    public void getUnitOfType(String typeOfUnit, UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        // Unit candidates are looked up by the equipment profile, not the branch profile.
        clientFactory.getBranchRpc().getUnitOfType(typeOfUnit, currentBranch.getEquipmentProfileId(), param, callback);
    }

    @Override
    public void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        clientFactory.getBranchRpc().getSurfaceApplications(currentBranch.getBranchProfileId(), param, callback);
    }

    @Override
    public void getWorkProfiles(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        clientFactory.getBranchRpc().getWorkProfiles(currentBranch.getBranchProfileId(), param, callback);
    }

    @Override
    public void getTicketTemplates(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
        clientFactory.getBranchRpc().getTicketTemplates(callback);
    }

    @Override
    public void getUnitIdentifiers(String typeAsString, AsyncCallback<List<SelectItemUI>> callback) {
        // Also passes the branch id, which is null for an unsaved branch.
        clientFactory.getBranchRpc().getUnitIdentifiers(
                typeAsString,
                currentBranch.getId(),
                currentBranch.getEquipmentProfileId(),
                callback
        );
    }
}
