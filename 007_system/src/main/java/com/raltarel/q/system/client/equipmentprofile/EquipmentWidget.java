/*
 * Shows one unit of an equipment profile inside the BaseUnitWidget layout. The icon follows the
 * unit's template, the info table shows its name and description, and addParameters shows only the
 * parameters for the profile level. The base class asks for choice lists through the get methods,
 * and each one forwards to the presenter with the callback unchanged. The delete button sends a
 * stored unit to the presenter's check and gives an unsaved unit straight to the view's
 * client-side removal.
 */
package com.raltarel.q.system.client.equipmentprofile;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.widget.unit.BaseUnitWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of an equipment profile: its name, description and the parameters the profile level may
 * see, with a button that removes the unit. A stored unit is removed only when the server allows
 * it; a unit not saved yet is removed at once.
 */
public class EquipmentWidget extends BaseUnitWidget {

	/**
	 * Passed to addParameters to pick which of the unit's parameters this widget shows.
	 */
	private static final String PROFILE_PERMISSION_IDENTIFIER = "profile";
	private final UnitUI unit;
	private final EquipmentProfilePresenter presenter;

	public EquipmentWidget(final UnitUI unit, final EquipmentProfilePresenter presenter, final EquipmentProfilePresenter.View view) {
		// Each widget gets a new event bus of its own, so handlers on it only see this unit's
		// events.
		super(new SimpleEventBus(), presenter.getLanguage());
		this.unit = unit;
		this.presenter = presenter;
		QLanguage language = presenter.getLanguage();
		// icon, infoTable and outerContainerPanel come from BaseUnitWidget.
		icon.setUrl(getIconUrl(unit.getUnitTemplateName()));
		infoTable.setWidget(0, 0, new Label(language.get("label.name")));
		infoTable.setWidget(0, 1, new Label(unit.getName()));
		infoTable.setWidget(1, 0, new Label(language.get("label.description")));
		infoTable.setWidget(1, 1, new Label(unit.getDescription()));
		addParameters(unit.getParameters(), PROFILE_PERMISSION_IDENTIFIER);
		Button deleteButton = new Button(language.get("label.delete"));
		deleteButton.setStyleName("btn smallbtn");
		deleteButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (unit.getId() != null) {
					// Only a stored unit goes through the presenter; it gets the shown profile's
					// id, the unit's ids and this widget.
					presenter.validateCanDeleteProfileUnit(view.getSelectedEquipmentProfileId(), unit.getId(), unit.getTempId(), EquipmentWidget.this);
				} else {
					// The null id keeps an unsaved unit off the presenter's delete list; only the
					// client copy is removed.
					view.deleteProfileUnitClientSide(null, unit.getTempId(), EquipmentWidget.this);
				}
			}
		});
		outerContainerPanel.add(deleteButton);
	}

	/**
	 * Used by the view to take this unit out of the profile's unit list.
	 */
	public UnitUI getUnit() {
		return unit;
	}

	@Override
	protected List<UnitParameterUI> getParameters() {
		// Hands the base class the unit's own parameter list, the same one given to addParameters.
		return unit.getParameters();
	}

	@Override
	protected void getServices(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getServices(callback);
	}

	@Override
	protected void getQueues(AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getQueues(callback);
	}

	@Override
	protected void getServicePoints(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		// The unit-type lookups name the type as a string and pass the parameter and the
		// presenter's selected profile id along with the callback.
		presenter.getUnitsOfType("SERVICE_POINT", param, presenter.getSelectedEquipmentProfileId(), callback);
	}

	@Override
	protected void getPresentationPoints(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("DISPLAY_POINT", param, presenter.getSelectedEquipmentProfileId(), callback);
	}

	@Override
	protected void getEntryPoints(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("ENTRY_POINT", param, presenter.getSelectedEquipmentProfileId(), callback);
	}

	@Override
	protected void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		// Passes the parameter and callback straight to the presenter, as do the work profile and
		// ticket template lookups.
		presenter.getSurfaceApplications(param, callback);
	}

	@Override
	protected void getDeviceControllers(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("DEVICE_CONTROLLER", param, presenter.getSelectedEquipmentProfileId(), callback);
	}

	@Override
	protected void getWorkProfiles(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getWorkProfiles(param, callback);
	}

	@Override
	protected void getTicketTemplates(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getTicketTemplates(param, callback);
	}

	/**
	 * Service point identifiers exist only per branch, so a profile offers none.
	 */
	@Override
	protected void getServicePointIdentifiers(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		// Answers at once with an empty list, without calling the presenter.
		callback.onSuccess(new ArrayList<SelectItemUI>());
	}
}
