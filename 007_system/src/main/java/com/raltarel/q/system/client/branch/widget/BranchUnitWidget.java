/*
 * Builds the GWT edit box for one branch unit. It shows the unit's name and description, and an
 * editable unit count when more than one unit is allowed. It also lists the unit's parameters and
 * identifiers and toggles a disabled state. The constructor prepares the identifiers before
 * drawing them: it adds a default identifier when there is none, registers each logic id with the
 * shared LogicIdClientManager, and gives negative ids to identifiers that lack one. Changing the
 * count grows or shrinks the identifier list in place on the unit, taking logic ids from the
 * manager or returning them to it. Every list of selectable items is fetched through the
 * BranchEditPresenter.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.branch.BranchEditPresenter;
import com.raltarel.q.system.client.branch.LogicIdClientManager;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.util.UnitIdParameterUtil;
import com.raltarel.qp.common.client.widget.ChangedServicePointUnitIdentifiersEvent;
import com.raltarel.qp.common.client.widget.unit.BaseUnitWidget;

import java.util.ArrayList;
import java.util.List;

public class BranchUnitWidget extends BaseUnitWidget {

	private static final String BRANCH_PERMISSION_IDENTIFIER = "branch";
	private Button disableButton = new Button();
	private BranchUnitUI unit;
	private LogicIdClientManager logicIdManager;
	private final BranchEditPresenter presenter;
	private QLanguage language;

	public interface Listener {
		void delete(Integer id);
	}

	public BranchUnitWidget(
	        final BranchUnitUI unit,
	        BranchEditPresenter presenter,
	        QLanguage language,
	        final LogicIdClientManager logicIdManager,
			EventBus eventBus) {
		// The base class gets a fresh SimpleEventBus, while the eventBus field is then set to the
		// caller's bus; the count handler below fires its service point event on that field.
		super(new SimpleEventBus(), language);
		this.unit = unit;
		this.presenter = presenter;
		this.language = language;
		this.logicIdManager = logicIdManager;
		this.eventBus = eventBus;

		icon.setUrl(getIconUrl(unit.getUnitTemplateName()));

		addTypeAndNameInformation(unit);

		addParameters(unit.getParameters(), BRANCH_PERMISSION_IDENTIFIER);

		disableButton.setStyleName("btn smallbtn unit-disable-button");
		// The handler reads the unit's disabled flag at click time, so each click flips the
		// current state.
		disableButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				disableUnit(!unit.getDisabled());
			}
		});

		// A unit loaded without identifiers gets exactly one, so the table starts with at least
		// one row.
		if (unit.getUnitIdentifiers().size() < 1) {
			addDefaultBranchUnitIdentifier();
		}

		initUnitIdentiferTable();
		// This runs after the default identifier is created, so its logic id is registered as used
		// together with the loaded ones.
		addBranchUnitLogicIdsToManager();
		setupNegativeJpaIdentifersOnUnitIdentifiers();
		UnitIdParameterUtil.appendUnitIdentifierLabelAndDescription(unit.getUnitIdentifiers(), 0);
		addIdentifiersToTable(unit.getUnitIdentifiers());

		// Applies the stored flag so the style and button text match the loaded state.
		disableUnit(unit.getDisabled());
		outerContainerPanel.add(disableButton);
	}

	/**
	 * The new identifier's id stays null here; setupNegativeJpaIdentifersOnUnitIdentifiers later
	 * fills it with a negative id.
	 */
	private void addDefaultBranchUnitIdentifier() {
		UnitIdentifierUI unitIdentifierItem = new UnitIdentifierUI();
		unitIdentifierItem.setLabel(language.get("label.unit.rowId", new String[] {"1"}));
		unitIdentifierItem.setName(unit.getName());
        unitIdentifierItem.setLogicId(logicIdManager.getNextId(unit.getType()));
		List<UnitIdentifierUI> unitIdentifiers = new ArrayList<UnitIdentifierUI>();
		unitIdentifiers.add(unitIdentifierItem);
		unit.setUnitIdentifiers(unitIdentifiers);
	}

	/**
	 * Only null ids are filled and existing ids are kept. Calling this again after appending
	 * identifiers therefore changes only the new ones.
	 */
	private void setupNegativeJpaIdentifersOnUnitIdentifiers() {
	    for (UnitIdentifierUI identifierUI : unit.getUnitIdentifiers()) {
	        if (identifierUI.getId() == null) {
	            int nextNegativeId = logicIdManager.getNextNegativeId();
	            identifierUI.setId(nextNegativeId);
	        }
        }
    }

    /**
     * Records every current logic id under this unit's type in the shared manager, including ids
     * that came from the server.
     */
    private void addBranchUnitLogicIdsToManager() {
	    String unitType = unit.getType();

	    for (UnitIdentifierUI identifierUI : unit.getUnitIdentifiers()) {
	        logicIdManager.addUsedId(unitType, identifierUI.getLogicId());
        }
	}

	/**
	 * Row 0 holds the name and row 1 the description. Row 2 holds the count input and is added
	 * only when the maximum is not 1.
	 */
	private void addTypeAndNameInformation(BranchUnitUI unit) {
		Label nameLbl = new Label(language.get("label.defaultName"));
		nameLbl.getElement().setAttribute("style", "font-size: 10px; font-weight: bold; width:75px;");
		this.infoTable.setWidget(0, 0, nameLbl);
		this.infoTable.getCellFormatter().setWidth(0, 0, "100px");

		Label nameValue = new Label(unit.getName());
		nameValue.getElement().setAttribute("style", "font-size: 10px; font-style: regular;");
		this.infoTable.setWidget(0, 1, nameValue);
		this.infoTable.getCellFormatter().setWidth(0, 1, "200px");

		Label descLbl = new Label(language.get("label.description"));
		descLbl.getElement().setAttribute("style", "font-size: 10px; font-weight: bold; width:60px;");
		this.infoTable.setWidget(1, 0, descLbl);

		Label descValue = new Label("" + unit.getDescription());
		descValue.getElement().setAttribute("style", "font-size: 10px; font-style: regular;");
		descValue.getElement().setAttribute("maxlength", "255");
		this.infoTable.setWidget(1, 1, descValue);

		// The Integer maximum is unboxed for this comparison. With a maximum of 1 the count is
		// forced to 1 and no input is shown.
		if (unit.getMaxNoOfUnits() == 1) {
			unit.setNumberOfUnits(1);
		} else {
			Label noUnitsLbl = new Label(language.get("label.noOfUnits", new String[] { unit.getMaxNoOfUnits().toString() }));
			noUnitsLbl.getElement().setAttribute("style", "font-size: 10px; font-weight: bold;");
			this.infoTable.setWidget(2, 0, noUnitsLbl);

			final TextBox noUnitsValue = new TextBox();
			noUnitsValue.setValue("" + unit.getNumberOfUnits());
			noUnitsValue.setTitle(language.get("label.enterTheNumberOfUnits"));
			noUnitsValue.setStyleName("inputfield mandatory");
			noUnitsValue.getElement().setAttribute("style", "width: 40px; min-width: 40px;");
			noUnitsValue.addValueChangeHandler(new ValueChangeHandler<String>() {
				public void onValueChange(ValueChangeEvent<String> evt) {
					try {
						// A non-number such as "abc" and a value below 1 such as "0" both end in
						// the catch block, which marks the field and sets the must-enter-number
						// title.
						int numOfUnits = Integer.parseInt(evt.getValue());
						if (numOfUnits < 1) {
							throw new NumberFormatException();
						}
						// The count is stored before the maximum check. With a maximum of 5,
						// entering 7 saves 7 and marks the field as an error, but leaves the
						// identifiers unchanged.
						unit.setNumberOfUnits(numOfUnits);

						if(numOfUnits <= unit.getMaxNoOfUnits()) {
							noUnitsValue.getElement().removeClassName("errmsg");
							// Only a count within range clears the error style and resizes the
							// identifiers to match.
							addParametersForUnitIdentifiers(numOfUnits);
						} else {
							noUnitsValue.getElement().addClassName("errmsg");
							noUnitsValue.setTitle(language.get("error.toManyUnits", new String[] { unit.getMaxNoOfUnits().toString() }));
						}
					} catch (NumberFormatException e) {
						noUnitsValue.getElement().addClassName("errmsg");
						noUnitsValue.setTitle(language.get("error.mustEnterNumber"));
					}

					// This event is fired for service point units after every change, whether the
					// input was valid or not.
					if ("SERVICE_POINT".equals(unit.getType())) {
						eventBus.fireEvent(new ChangedServicePointUnitIdentifiersEvent());
					}
				}

			});

			this.infoTable.setWidget(2, 1, noUnitsValue);
		}
	}

	/**
	 * Compares the current identifier count with the wanted one, and equal counts do nothing. For
	 * example, 3 current and 5 wanted adds two identifiers, while 3 current and 1 wanted removes
	 * two.
	 */
	protected void addParametersForUnitIdentifiers(int wantedUnitIdentifiersParameters) {
	    int identifierSize = getUnitIdentifiers().size();

	    if (identifierSize > wantedUnitIdentifiersParameters) {
	        decreaseUnitIdentifiers(wantedUnitIdentifiersParameters);
	    } else if (identifierSize < wantedUnitIdentifiersParameters) {
	        increaseUnitParameters(identifierSize, wantedUnitIdentifiersParameters);
	    }
	}

	private void increaseUnitParameters(int currentIdentifiers, int wantedIdentifiers) {
	    String unitName = getUnitName();
		// Names and identifiers are generated for the range from the current count up to the
		// wanted count, and each gets a fresh logic id.
		List<UnitIdentifierUI> newUnitIdentifers = getUnitIdentifiers(unitName,
		        Integer.valueOf(currentIdentifiers), Integer.valueOf(wantedIdentifiers));
		// The new identifiers are appended to the unit's own list, then given negative ids. Only
		// these new ones are added to the table, since existing rows are already shown.
		getUnitIdentifiers().addAll(newUnitIdentifers);
		setupNegativeJpaIdentifersOnUnitIdentifiers();
		addIdentifiersToTable(newUnitIdentifers);
	}

	/**
	 * The model list and the table are cut to the same length. When one identifier remains, its
	 * name loses its counter.
	 */
	private void decreaseUnitIdentifiers(int wantedUnitIdParameters) {
	    shrinkUnitIdentifiers(wantedUnitIdParameters);
	    shrinkIdentifierTable(wantedUnitIdParameters);

	    if (wantedUnitIdParameters == 1) {
	        removeCounterFromName();
	    }
	}

	private void removeCounterFromName() {
        UnitIdentifierUI unitIdentifierUI = getUnitIdentifiers().get(0);
        String newName = UnitIdParameterUtil.getSingleIdentifierName(unitIdentifierUI.getName(), unit.getName());
        unitIdentifierUI.setName(newName);
        // Keeps the table's first identifier column in step with the renamed model.
        changeFirstIdentifierTableColumnName(newName);
	}

	private void shrinkUnitIdentifiers(int wantedUnitIdParameters) {
	    int identifierSize = getUnitIdentifiers().size();
	    // subList is a view on the unit's list, so clearing it removes the trailing identifiers
	    // from the unit itself. For example, size 5 with 2 wanted removes indices 2, 3 and 4.
	    // Their logic ids are freed first, while the items are still reachable.
	    List<UnitIdentifierUI> unitIdentifiersToRemove = getUnitIdentifiers().subList(wantedUnitIdParameters, identifierSize);
	    removeUnusedLogicId(unitIdentifiersToRemove);
	    unitIdentifiersToRemove.clear();
	}

	private void removeUnusedLogicId(List<UnitIdentifierUI> unitIdentifiers) {
        for (UnitIdentifierUI unitIdentifierItem : unitIdentifiers) {
            logicIdManager.freeUnusedId(unit.getType(), unitIdentifierItem.getLogicId());
        }
	}

    private List<UnitIdentifierUI> getUnitIdentifiers(String baseName, Integer offset,
            Integer totalParameters) {
        List<String> unitIdentifierNames = UnitIdParameterUtil.getUnitIdentifierNames(baseName, offset, totalParameters);
        List<UnitIdentifierUI> unitIdentifiers = UnitIdParameterUtil.getUnitIdentifiers(unitIdentifierNames, offset);
        setUnitIdentifiersLogicIds(unitIdentifiers);
        return unitIdentifiers;
    }

    /**
     * Each new identifier's logic id is registered as used as soon as it is drawn, before the next
     * identifier asks for one.
     */
    private void setUnitIdentifiersLogicIds(List<UnitIdentifierUI> unitIdentifiers) {
        for (UnitIdentifierUI unitIdentifierItem : unitIdentifiers) {
            int nextId = logicIdManager.getNextId(unit.getType());
            logicIdManager.addUsedId(unit.getType(), nextId);
            unitIdentifierItem.setLogicId(nextId);
        }
    }

	protected String getUnitName() {
		return unit.getName();
	}

	@Override
	protected List<UnitParameterUI> getParameters() {
		return unit.getParameters();
	}

	protected List<UnitIdentifierUI> getUnitIdentifiers() {
		return unit.getUnitIdentifiers();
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
		// Units of other types are looked up by fixed type strings such as SERVICE_POINT,
		// DISPLAY_POINT, ENTRY_POINT and DEVICE_CONTROLLER.
		presenter.getUnitOfType("SERVICE_POINT", param, callback);
	}

	@Override
	protected void getServicePointIdentifiers(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
	    // Unlike the other lookups, this asks the presenter for service point identifiers rather
	    // than units, and passes no parameter.
	    presenter.getUnitIdentifiers("SERVICE_POINT", callback);
	}

	@Override
	protected void getPresentationPoints(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitOfType("DISPLAY_POINT", param, callback);
	}

	@Override
	protected void getEntryPoints(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitOfType("ENTRY_POINT", param, callback);
	}

	@Override
	protected void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getSurfaceApplications(param, callback);
	}

	@Override
	protected void getDeviceControllers(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitOfType("DEVICE_CONTROLLER", param, callback);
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
	 * Updates the unit model as well as the style, and the button text names the opposite action.
	 */
	public void disableUnit(boolean disable) {
		if (disable) {
			unit.setDisabled(true);
			unitBoxPanel.addStyleName("disabled");
			disableButton.setText(language.get("label.enable"));
		} else {
			unit.setDisabled(false);
			unitBoxPanel.removeStyleName("disabled");
			disableButton.setText(language.get("label.disable"));
		}
	}

    public LogicIdClientManager getLogicIdManager() {
        return logicIdManager;
    }

    /**
     * Logic ids registered during construction stay in the previous manager, while later resizes
     * use this one.
     */
    public void setLogicIdManager(LogicIdClientManager logicIdManager) {
        this.logicIdManager = logicIdManager;
    }

    public BranchUnitUI getUnit() {
        return unit;
    }
}
