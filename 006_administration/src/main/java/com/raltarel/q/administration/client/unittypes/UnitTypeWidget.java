/*
 * Shows one unit type as an editable card on top of BaseUnitWidget: editable name and description,
 * read-only template name and version, then parameter rows added from the unit type's parameters
 * under the "global" identifier. Edits are written straight into the UnitTypeUI the widget holds,
 * so the list view reads them back through getUnitTypeUI with no separate copy step. The protected
 * get methods fill asynchronous callbacks with selectable items, some through the unit type RPC
 * and some by asking UnitTypeListPresenter for units of a named type. Deleting tells the listener
 * first and then detaches the widget from its category panel.
 */
package com.raltarel.q.administration.client.unittypes;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.raltarel.q.administration.client.ClientFactoryImpl;
import com.raltarel.q.administration.client.rpc.UnitTypeRpcAsync;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;
import com.raltarel.qp.common.client.widget.unit.BaseUnitWidget;

import java.util.List;

public class UnitTypeWidget extends BaseUnitWidget {

	/**
	 * Callbacks from this widget to its owner; UnitTypeListView supplies the implementation.
	 */
	public interface Listener {
		void select(UnitTypeUI unitType);

		void addValidationError(String msg);

		void delete(Integer unitTypeId);
	}

	static final String GLOBAL_PERMISSION_IDENTIFIER = "global";
	private UnitTypeUI unitType;
	private Listener listener;

	/**
	 * Image used as the delete button, placed in the inherited action panel.
	 */
	private Image deleteAnchor = new Image();
	private final UnitTypeListPresenter presenter;
	private QLanguage language;

	public UnitTypeWidget(final UnitTypeUI unitType, final Listener listener,
	                      final UnitTypeListPresenter presenter, final QLanguage language) {
		// Each widget gets its own SimpleEventBus, so events fired on it reach only handlers
		// registered on that bus.
		super(new SimpleEventBus(), language);
		this.unitType = unitType;
		this.listener = listener;
		this.presenter = presenter;
		this.language = language;
		deleteAnchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				delete(event);
			}
		});
		actionPanel.add(deleteAnchor);
		// Row counter threaded through the helpers: each returns the last row it filled and the
		// next pre-increments, giving name 0, description 1, template name 2, version 3.
		int rowIndex = 0;
		icon.setUrl(getIconUrl(unitType.getTemplateName()));
		deleteAnchor.setResource(GlobalClientBundle.INSTANCE.deleteUp());

		rowIndex = addEditableFields(unitType, rowIndex);
		rowIndex = addTemplateInformation(unitType, rowIndex);
		addParameters(unitType.getParameters(), GLOBAL_PERMISSION_IDENTIFIER);
	}

	private int addEditableFields(final UnitTypeUI unitType, int rowIndex) {
		final Label nameLabel = new Label(language.get("label.name"));
		nameLabel.getElement().setClassName("unit-field-lbl");
		infoTable.setWidget(rowIndex, 0, nameLabel);

		final ValidatedTextInput nameValue = new ValidatedTextInput();
		nameValue.setValue(unitType.getName());
		nameValue.getElement().addClassName("inputfield");
		nameValue.getElement().addClassName("mandatory");
		nameValue.setWidth("149px");
		// Validation rules for the name come from annotations on the name property of UnitTypeUI.
		nameValue.setAnnotationValidator(UnitTypeUI.class, "name", language);
		nameValue.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(final ValueChangeEvent<String> evt) {
				// Writes straight into the held model, which is what getUnitTypes later collects.
				unitType.setName(evt.getValue());
			}
		});
		infoTable.setWidget(rowIndex, 1, nameValue);

		final Label descriptionLabel = new Label(language.get("label.description"));
		descriptionLabel.getElement().setClassName("unit-field-lbl");
		infoTable.setWidget(++rowIndex, 0, descriptionLabel);

		final TextArea descriptionValue = new TextArea();
		descriptionValue.setText(unitType.getDescription());
		descriptionValue.getElement().addClassName("inputfield");
		// The 255-character limit is enforced only by the browser input, not checked on the model
		// here.
		descriptionValue.getElement().setAttribute("maxlength", "255");
		descriptionValue.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(final ValueChangeEvent<String> evt) {
				unitType.setDescription(evt.getValue());
			}
		});
		infoTable.setWidget(rowIndex, 1, descriptionValue);
		return rowIndex;
	}

	private int addTemplateInformation(final UnitTypeUI unitType, int rowIndex) {
		final Label typeNameLabel = new Label(language.get("label.templateName"));
		typeNameLabel.getElement().setClassName("unit-field-lbl");
		infoTable.setWidget(++rowIndex, 0, typeNameLabel);

		final Label typeNameValue = new Label(unitType.getTemplateName());
		typeNameValue.getElement().addClassName("unit-field-value");
		infoTable.setWidget(rowIndex, 1, typeNameValue);

		final Label typeVersionLbl = new Label(language.get("label.templateVersion"));
		typeVersionLbl.getElement().setClassName("unit-field-lbl");
		infoTable.setWidget(++rowIndex, 0, typeVersionLbl);

		// String concatenation turns the version into label text whatever its type.
		final Label typeVersionValue = new Label("" + unitType.getTemplateVersion());
		typeVersionValue.getElement().setClassName("unit-field-value");
		infoTable.setWidget(rowIndex, 1, typeVersionValue);
		return rowIndex;
	}



	public UnitTypeUI getUnitTypeUI() {
		return unitType;
	}

	/**
	 * The listener is told first (the list view forwards to presenter.deleteUnitType); then the
	 * widget removes itself, and if only the category heading remains the panel is cleared so the
	 * heading disappears too.
	 */
	public void delete(final ClickEvent event) {
		listener.delete(unitType.getId());

		if (getParent() instanceof VerticalPanel) {
			final VerticalPanel subPanel = (VerticalPanel) getParent();
			subPanel.remove(UnitTypeWidget.this);
			if (subPanel.getWidgetCount() == 1) {
				subPanel.clear();
			}
		}
	}

	/**
	 * Builds a new ClientFactoryImpl on each call to obtain the RPC stub.
	 */
	private UnitTypeRpcAsync getUnitTypeRpc() {
		ClientFactoryImpl factory = new ClientFactoryImpl();
		return factory.getUnitRpc();
	}

	protected void getServices(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		getUnitTypeRpc().getServices(param, callback);
	}

	protected void getQueues(final AsyncCallback<List<SelectItemUI>> callback) {
		getUnitTypeRpc().getQueues(callback);
	}

	protected void getServicePoints(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		// The type key string tells the presenter which kind of units to list for this parameter.
		presenter.getUnitsOfType("SERVICE_POINT", param, callback);
	}

	protected void getPresentationPoints(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("DISPLAY_POINT", param, callback);
	}

	protected void getEntryPoints(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("ENTRY_POINT", param, callback);
	}

	protected void getDeviceControllers(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		presenter.getUnitsOfType("DEVICE_CONTROLLER", param, callback);
	}

	@Override
	protected void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		// The parameter is ignored; the RPC receives only the callback, so the list is the same
		// for every parameter.
		getUnitTypeRpc().getSurfaceApplications(callback);
	}

	@Override
	protected void getWorkProfiles(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		getUnitTypeRpc().getWorkProfiles(callback);
	}

	@Override
	protected void getTicketTemplates(UnitParameterUI param, final AsyncCallback<List<SelectItemUI>> callback) {
		getUnitTypeRpc().getTicketTemplates(callback);
	}

	@Override
	protected List<UnitParameterUI> getParameters() {
		return unitType.getParameters();
	}

	/**
	 * The callback is never invoked, so a caller waiting on it gets no reply.
	 */
	@Override
	protected void getServicePointIdentifiers(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
		// Not used for unit types
	}

}
