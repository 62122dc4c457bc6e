/*
 * Lists a branch's equipment profiles and edits the selected one: its name, its description and
 * its unit widgets. The presenter feeds the list through renderUnitProfileList and feeds unit
 * types, new units and messages through the View methods. The view keeps the shown profile and
 * changes its unit list directly as units are added or removed. Typing, adding a unit, removing a
 * unit or starting a new profile enables the save button. Save copies the name and description
 * into the profile and hands the whole profile to the presenter.
 */
package com.raltarel.q.system.client.equipmentprofile;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.List;

/**
 * The equipment profiles of a branch profile: a list to pick one, and for the selected profile its
 * name, description and units. Units are added from the unit types and removed one by one; the
 * profile is saved as a whole.
 */
public class EquipmentProfileView extends Composite implements EquipmentProfilePresenter.View {

	private EquipmentProfilePresenter presenter;
	private QLanguage language;
	/**
	 * Last list passed to renderUnitProfileList; row i of profileList shows profiles.get(i).
	 */
	private List<EquipmentProfileListUI> profiles;
	/**
	 * Profile shown in the inputs; it can be a new one whose id is null. Units are added to and
	 * removed from its list directly.
	 */
	private EquipmentProfileListUI selectedProfile;
	private ListBox profileList = new ListBox();
	private TextBox nameInput = new TextBox();
	private TextArea descriptionInput = new TextArea();
	private FlowPanel unitsPanel = new FlowPanel();
	private ListBox unitTypeBox = new ListBox();
	private DialogBoxClosable addUnitDialog;
	private Button saveButton;

	public EquipmentProfileView(final EquipmentProfilePresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;
		profileList.setVisibleItemCount(15);
		profileList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// The selected index maps straight into profiles, which holds because
				// renderUnitProfileList fills both in the same order.
				showEquipmentProfile(profiles.get(profileList.getSelectedIndex()));
			}
		});
		Button newButton = new Button(language.get("label.createEquipmentProfile"));
		newButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clearing the list selection shows that the blank profile is not one of the
				// listed ones.
				profileList.setSelectedIndex(-1);
				showEquipmentProfile(new EquipmentProfileListUI());
				// A blank profile counts as a change, so it can be saved right away.
				markAsDirty(true);
			}
		});
		Button deleteButton = new Button(language.get("label.delete"));
		deleteButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// A profile without an id is not sent to the presenter for deletion.
				if (selectedProfile != null && selectedProfile.getId() != null) {
					presenter.deleteEquipmentProfile(selectedProfile.getId());
				}
			}
		});
		Button addUnitButton = new Button(language.get("label.addUnit"));
		addUnitButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The dialog is not opened here; fillAddUnitDialog fills it and centers it.
				presenter.getUnitTypes();
			}
		});
		KeyUpHandler dirtyHandler = new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				markAsDirty(true);
			}
		};
		nameInput.addKeyUpHandler(dirtyHandler);
		descriptionInput.addKeyUpHandler(dirtyHandler);
		// Sets the browser's maxlength, which caps the description at 255 characters as it is
		// typed.
		descriptionInput.getElement().setAttribute("maxlength", "255");

		FlowPanel listPanel = new FlowPanel();
		listPanel.add(profileList);
		listPanel.add(newButton);
		listPanel.add(deleteButton);
		FlexTable settings = new FlexTable();
		settings.setText(0, 0, language.get("label.name"));
		settings.setWidget(0, 1, nameInput);
		settings.setText(1, 0, language.get("label.description"));
		settings.setWidget(1, 1, descriptionInput);
		FlowPanel settingsPanel = new FlowPanel();
		settingsPanel.add(settings);
		settingsPanel.add(addUnitButton);
		settingsPanel.add(unitsPanel);
		HorizontalPanel mainPanel = new HorizontalPanel();
		mainPanel.add(listPanel);
		mainPanel.add(settingsPanel);
		initWidget(mainPanel);

		addUnitDialog = new DialogBoxClosable(language, "label.addUnit", unitTypeBox);
		addUnitDialog.addOkButton("label.add", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (unitTypeBox.getSelectedIndex() >= 0) {
					// The item value is the unit type's name, as fillAddUnitDialog sets it.
					presenter.createUnitFromUnitType(unitTypeBox.getValue(unitTypeBox.getSelectedIndex()));
				}
			}
		});
		saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (selectedProfile != null) {
					// Only the name and description are copied now; the unit list was already
					// changed on the profile as units were added or removed.
					selectedProfile.setName(nameInput.getValue());
					selectedProfile.setDescription(descriptionInput.getValue());
					presenter.saveUnitProfile(selectedProfile);
				}
			}
		});
		Button discardButton = new Button(language.get("label.discardChanges"));
		discardButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Pending unit deletions on the presenter are dropped before the profiles are
				// fetched again.
				presenter.clearUnitsToDeleteList();
				presenter.getUnitProfiles(true);
			}
		});
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.equipmentProfiles"), saveButton, discardButton);
	}

	/**
	 * Lists the profiles. The first one is shown when asked, else the one shown before, found by
	 * id.
	 */
	@Override
	public void renderUnitProfileList(List<EquipmentProfileListUI> result, boolean selectFirstItem) {
		profiles = result;
		// Read before showEquipmentProfile replaces selectedProfile; it is null when nothing was
		// shown or the shown profile was unsaved.
		Integer shownId = selectedProfile == null ? null : selectedProfile.getId();
		profileList.clear();
		int toSelect = -1;
		for (int i = 0; i < result.size(); i++) {
			profileList.addItem(result.get(i).getName());
			if (shownId != null && shownId.equals(result.get(i).getId())) {
				toSelect = i;
			}
		}
		// If shown id 7 is found at index 1 of ids [3, 7, 9], row 1 is kept. With selectFirstItem
		// true, or when 7 is missing or nothing was shown, row 0 is chosen instead.
		if ((selectFirstItem || toSelect < 0) && !result.isEmpty()) {
			toSelect = 0;
		}
		if (toSelect >= 0) {
			profileList.setSelectedIndex(toSelect);
			showEquipmentProfile(result.get(toSelect));
		} else {
			// An empty result leaves a blank profile in the inputs.
			showEquipmentProfile(new EquipmentProfileListUI());
		}
	}

	@Override
	public void showEquipmentProfile(EquipmentProfileListUI equipmentProfile) {
		// The save button state is left as it is; callers that start a change call markAsDirty.
		selectedProfile = equipmentProfile;
		nameInput.setValue(equipmentProfile.getName());
		descriptionInput.setValue(equipmentProfile.getDescription());
		unitsPanel.clear();
		for (UnitUI unit : equipmentProfile.getUnits()) {
			createAndAddEquipmentWidgetToSettingsPanel(unit);
		}
	}

	@Override
	public void showSuccessMessage(String key) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(key), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(String message) {
		// The message also goes through language.get, so it is used as a key.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showErrorMessage(String key, String... params) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(key, params), StatusMessageView.Status.ERROR);
	}

	@Override
	public void fillAddUnitDialog(List<BasicUnitTypeUI> unitTypes) {
		unitTypeBox.clear();
		for (BasicUnitTypeUI unitType : unitTypes) {
			// The unit type's name serves as both the shown text and the value read by the Add
			// handler.
			unitTypeBox.addItem(unitType.getName(), unitType.getName());
		}
		addUnitDialog.center();
	}

	@Override
	public void createAndAddEquipmentWidgetToSettingsPanel(UnitUI result) {
		// Adds only the widget; the unit joins the profile's list through
		// addUnitToSelectedEquipmentProfile.
		unitsPanel.add(new EquipmentWidget(result, presenter, this));
	}

	@Override
	public void hideAddUnitDialog() {
		addUnitDialog.hide();
	}

	@Override
	public void addUnitToSelectedEquipmentProfile(UnitUI unit) {
		// Needs a shown profile, since selectedProfile is null until showEquipmentProfile has run.
		selectedProfile.getUnits().add(unit);
		markAsDirty(true);
	}

	/**
	 * A stored unit (with an id) is also put on the presenter's list of units to delete on save.
	 */
	@Override
	public void deleteProfileUnitClientSide(Integer unitId, Integer tempUnitId, EquipmentWidget widgetToRemoveFromGui) {
		// A unit without an id only exists on the client, so nothing is queued for deletion on
		// save.
		if (unitId != null) {
			presenter.addUnitIdToDeleteList(unitId);
		}
		// Removed by the widget's own unit object, the one the widget was built with.
		selectedProfile.getUnits().remove(widgetToRemoveFromGui.getUnit());
		unitsPanel.remove(widgetToRemoveFromGui);
		markAsDirty(true);
	}

	@Override
	public Integer getSelectedEquipmentProfileId() {
		return selectedProfile == null ? null : selectedProfile.getId();
	}

	@Override
	public void markAsDirty(boolean dirty) {
		// Called with true by every edit path; here it only enables or disables save.
		saveButton.setEnabled(dirty);
	}
}
