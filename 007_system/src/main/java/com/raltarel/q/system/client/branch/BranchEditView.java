/*
 * Builds the branch edit form and keeps it in step with the presenter's current branch. The
 * presenter supplies the branch first (populateBranch or setSelectedBranch) and then the selection
 * lists (populateSelections), which pre-select that branch's profiles. Any later profile change is
 * written straight into presenter.getCurrentBranch() and marks it dirty. The presenter is then
 * asked to load the matching units, which come back through renderUnits. fillBranchValues copies
 * the form back into a branch before saving, and publish enablement is recomputed whenever one of
 * its flags or the save button changes.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.branch.widget.BranchUnitWidget;
import com.raltarel.q.system.client.branch.widget.GeneralSettings;
import com.raltarel.q.system.shared.branch.BranchProfileSelectionUI;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.List;
import java.util.Map;

/**
 * The branch edit screen: general settings, the branch and equipment profile the branch uses, and
 * the units that come with the equipment profile. Changing a profile reloads the units. Publishing
 * is offered only for a licensed system and a valid, saved branch.
 */
public class BranchEditView extends Composite implements BranchEditPresenter.View {

	private BranchEditPresenter presenter;
	private QLanguage language;
	/**
	 * One bus shared by the unit widgets of every render, unlike the logic id manager, which is
	 * created anew for each render.
	 */
	private EventBus eventBus = new SimpleEventBus();
	private GeneralSettings generalSettings;
	private ListBox branchProfileBox = new ListBox();
	private ListBox equipmentProfileBox = new ListBox();
	private FlowPanel unitsPanel = new FlowPanel();
	/**
	 * Profile lists from the last populateSelections; while null, fillEquipmentProfiles leaves
	 * only the blank entry.
	 */
	private BranchSelectionsUI selections;
	/**
	 * Set by populateBranch or setSelectedBranch. Its profile ids drive pre-selection, and its id
	 * decides whether the branch counts as saved for publishing.
	 */
	private BranchUI selectedBranch;
	private Button saveButton;
	private Button publishButton;
	/**
	 * Read with valid and dirty by updatePublishButton; the defaults keep publish off until the
	 * presenter reports a licence.
	 */
	private boolean licensed = false;
	private boolean valid = true;
	private boolean dirty = false;

	public BranchEditView(final BranchEditPresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;
		generalSettings = new GeneralSettings(language);
		FlexTable profileTable = new FlexTable();
		profileTable.setText(0, 0, language.get("label.operationProfile"));
		profileTable.setWidget(0, 1, branchProfileBox);
		profileTable.setText(1, 0, language.get("label.equipmentProfile"));
		profileTable.setWidget(1, 1, equipmentProfileBox);
		branchProfileBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Refills the equipment list for the new branch profile with no id to select, so
				// the old equipment choice is dropped before profileChanged reads the boxes.
				fillEquipmentProfiles(getSelectedId(branchProfileBox), null);
				profileChanged();
			}
		});
		equipmentProfileBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				profileChanged();
			}
		});
		FlowPanel panel = new FlowPanel();
		panel.add(generalSettings);
		panel.add(profileTable);
		panel.add(unitsPanel);
		initWidget(panel);

		saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.save();
			}
		});
		Button cancelButton = new Button(language.get("label.discardChanges"));
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.cancel();
			}
		});
		publishButton = new Button(language.get("label.publish"));
		publishButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.publishConfiguration();
			}
		});
		// The three buttons go into the shared toolbar, not into this widget's own panel.
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.branches"), saveButton, cancelButton, publishButton);
		// Must run after both buttons exist, since it reads saveButton and sets publishButton.
		// With no branch selected yet, the branch counts as unsaved and publish starts disabled.
		updatePublishButton();
	}

	/**
	 * Pushes both selected profile ids into the presenter's current branch and marks it dirty,
	 * which also turns publishing off. Units are requested only when both ids are set; a blank in
	 * either box empties the unit list instead. For example, choosing a new branch profile leaves
	 * equipment blank and so clears the units.
	 */
	private void profileChanged() {
		Integer branchProfileId = getSelectedId(branchProfileBox);
		Integer equipmentProfileId = getSelectedId(equipmentProfileBox);
		presenter.getCurrentBranch().setBranchProfileId(branchProfileId);
		presenter.getCurrentBranch().setEquipmentProfileId(equipmentProfileId);
		presenter.markAsDirty();
		setDirty(true);
		if (branchProfileId != null && equipmentProfileId != null) {
			presenter.loadUnits(branchProfileId, equipmentProfileId);
		} else {
			unitsPanel.clear();
		}
	}

	/**
	 * Reads the selected option's value as an id. No selection or the blank entry (value "") gives
	 * null, and "12" gives 12. Apart from the blank, the branch box only ever holds String.valueOf
	 * of an Integer key, so Integer.valueOf can parse its values.
	 */
	private Integer getSelectedId(ListBox box) {
		int index = box.getSelectedIndex();
		if (index < 0 || box.getValue(index).isEmpty()) {
			return null;
		}
		return Integer.valueOf(box.getValue(index));
	}

	/**
	 * Always starts with a blank entry so that "no equipment profile" can be chosen. It stops
	 * after that entry when selections are not loaded, no branch profile is given or the profile
	 * is unknown. An option is selected when its value equals the text of selectedId, e.g.
	 * selectedId 7 selects the option with value "7".
	 */
	private void fillEquipmentProfiles(Integer branchProfileId, Integer selectedId) {
		equipmentProfileBox.clear();
		equipmentProfileBox.addItem("", "");
		if (selections == null || branchProfileId == null || !selections.getBranchProfiles().containsKey(branchProfileId)) {
			return;
		}
		for (SelectItemUI equipmentProfile : selections.getBranchProfiles().get(branchProfileId).getEquipmentProfiles()) {
			equipmentProfileBox.addItem(equipmentProfile.getLabel(), equipmentProfile.getValue());
			if (equipmentProfile.getValue().equals(String.valueOf(selectedId))) {
				equipmentProfileBox.setSelectedIndex(equipmentProfileBox.getItemCount() - 1);
			}
		}
	}

	@Override
	public void populateBranch(BranchUI branch) {
		// renderUnits also replaces the units on the presenter's current branch.
		selectedBranch = branch;
		generalSettings.setValuesFromBranch(branch);
		renderUnits(branch.getUnits());
	}

	/**
	 * Fills the profile choices and selects the profiles of the branch shown.
	 */
	@Override
	public void populateSelections(BranchSelectionsUI result) {
		// Must be stored before fillEquipmentProfiles, at the end of this method, reads it.
		selections = result;
		generalSettings.populateSelections(result);
		// If no branch has been supplied yet, both ids are null and only the blank entries end up
		// selected.
		Integer branchProfileId = selectedBranch == null ? null : selectedBranch.getBranchProfileId();
		Integer equipmentProfileId = selectedBranch == null ? null : selectedBranch.getEquipmentProfileId();
		branchProfileBox.clear();
		branchProfileBox.addItem("", "");
		// Options follow the iteration order of the map returned by getBranchProfiles.
		for (Map.Entry<Integer, BranchProfileSelectionUI> entry : result.getBranchProfiles().entrySet()) {
			branchProfileBox.addItem(entry.getValue().getName(), String.valueOf(entry.getKey()));
			if (entry.getKey().equals(branchProfileId)) {
				branchProfileBox.setSelectedIndex(branchProfileBox.getItemCount() - 1);
			}
		}
		fillEquipmentProfiles(branchProfileId, equipmentProfileId);
	}

	@Override
	public void fillBranchValues(BranchUI currentBranch) {
		// A blank box stores a null profile id on the branch.
		generalSettings.fillValuesForBranch(currentBranch);
		currentBranch.setBranchProfileId(getSelectedId(branchProfileBox));
		currentBranch.setEquipmentProfileId(getSelectedId(equipmentProfileBox));
	}

	@Override
	public void showSuccessMessage(String string) {
		// The argument is a translation key, looked up in language before display; the error
		// variant passes its parameters to that lookup.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(string), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(String caughtMessage, String... parameters) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(caughtMessage, parameters), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showWarningMessage(String caughtMessage) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(caughtMessage), StatusMessageView.Status.WARNING);
	}

	@Override
	public void setSelectedBranch(BranchUI branch) {
		selectedBranch = branch;
		generalSettings.setSelectedBranch(branch);
	}

	/**
	 * Shows one widget per unit, with a fresh logic id register, and makes the units those of the
	 * branch being edited.
	 */
	@Override
	public void renderUnits(List<BranchUnitUI> result) {
		// Clearing first and creating a new manager mean that ids held by the previously rendered
		// units do not block ids for the new ones. All widgets of this one render share that
		// manager.
		unitsPanel.clear();
		presenter.getCurrentBranch().setUnits(result);
		LogicIdClientManager logicIdManager = new LogicIdClientManager();
		for (BranchUnitUI unit : result) {
			unitsPanel.add(new BranchUnitWidget(unit, presenter, language, logicIdManager, eventBus));
		}
	}

	@Override
	public void showBranchParameters(List<BranchParameterUI> branchParameters) {
		generalSettings.showBranchParameters(branchParameters);
	}

	@Override
	public void setTimeZones(List<String> timeZones) {
		generalSettings.initializeTimeZoneList(timeZones);
	}

	@Override
	public void setTimeZones(List<String> timeZones, String timeZone) {
		generalSettings.initializeTimeZoneList(timeZones, timeZone);
	}

	@Override
	public void setDirty(boolean isDirty) {
		dirty = isDirty;
		updatePublishButton();
	}

	@Override
	public void setLicensed(boolean isLicensed) {
		licensed = isLicensed;
		updatePublishButton();
	}

	@Override
	public void setValid(boolean isValid) {
		valid = isValid;
		updatePublishButton();
	}

	/**
	 * Re-evaluates publish instead of enabling it, since the other conditions may still forbid it.
	 */
	@Override
	public void enableSaveAndPublish() {
		saveButton.setEnabled(true);
		updatePublishButton();
	}

	@Override
	public void disableSaveAndPublish() {
		// Publish is switched off directly; updatePublishButton would give the same result,
		// because it requires the save button to be enabled.
		saveButton.setEnabled(false);
		publishButton.setEnabled(false);
	}

	/**
	 * Example: licensed, valid, not dirty, branch id 5 and save enabled turns publish on. Any
	 * profile change sets dirty and turns it off until setDirty(false). A branch with a null id
	 * counts as never saved.
	 */
	private void updatePublishButton() {
		boolean saved = selectedBranch != null && selectedBranch.getId() != null;
		publishButton.setEnabled(licensed && valid && !dirty && saved && saveButton.isEnabled());
	}
}
