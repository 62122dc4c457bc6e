/*
 * Builds the unit-type admin screen: a column of per-category sub-panels holding UnitTypeWidget
 * items, plus a toolbar and a template-selection dialog, all wired to UnitTypeListPresenter. The
 * presenter pushes data in through renderUnitTypes, addUnitType and displayUnitTemplates, and
 * reads edits back through getUnitTypes, which walks the sub-panels and fills blank optional
 * option parameters before returning. The subPanels map, keyed by category string, is the shared
 * state: it is filled once in the constructor, and each later add or read looks panels up by a
 * unit type's getType value. User messages are translated and shown in the root layout's status
 * bar.
 */
package com.raltarel.q.administration.client.unittypes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.unittemplates.TemplateItemWidget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.common.gwt.language.UnitTypeUtil;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitTypeListView extends Composite implements UnitTypeListPresenter.View {

	interface UnitListViewUiBinder extends UiBinder<Widget, UnitTypeListView> {
	}

	private static UnitListViewUiBinder uiBinder = GWT.create(UnitListViewUiBinder.class);

	private UnitTypeListPresenter presenter;
	private UnitTypeWidget.Listener itemListener;
	private TemplateItemWidget.Listener dialogListener;
	@UiField
	VerticalPanel unitsPanel;
	/**
	 * Category key to its panel; keys come only from UnitTypeUtil.getAllCategories, and as a
	 * HashMap its iteration order (used when clearing and reading back) is unspecified.
	 */
	private Map<String, VerticalPanel> subPanels = new HashMap<String, VerticalPanel>();
	private UnitTemplatesDialogWidget templateDialogContent;
	private DialogBoxClosable templateDialog;
	private final QLanguage language;

	public UnitTypeListView(final UnitTypeListPresenter presenter, final QLanguage language) {
		this.presenter = presenter;
		this.language = language;

		// Must run before initUnitsPanel, because createAndBindUi is what assigns the @UiField
		// unitsPanel.
		initWidget(uiBinder.createAndBindUi(this));
		initUnitsPanel();
		// select does nothing; delete only informs the presenter, because UnitTypeWidget.delete
		// removes the widget from its panel itself.
		itemListener = new UnitTypeWidget.Listener() {
			@Override
			public void select(final UnitTypeUI unitType) {
			}

			@Override
			public void addValidationError(final String msg) {
				showErrorMessage(msg);
			}

			@Override
			public void delete(final Integer unitTypeId) {
				presenter.deleteUnitType(unitTypeId);
			}
		};

		// Create and delete hide the dialog right after asking the presenter; reload only
		// re-requests templates, whose reply arrives through displayUnitTemplates.
		dialogListener = new TemplateItemWidget.Listener() {
			@Override
			public void createFromTemplate(final UnitTemplateUI template) {
				presenter.createUnitType(template.getId());
				templateDialog.hide();
			}

			@Override
			public void delete(final UnitTemplateUI template) {
				presenter.deleteUnitTemplate(template.getId());
				templateDialog.hide();
			}

			@Override
			public void reloadUnitTemplates() {
				presenter.getUnitTemplates();
			}

		};
		templateDialogContent = new UnitTemplatesDialogWidget(dialogListener, language);
		templateDialog = new DialogBoxClosable(this.language, "label.selectTemplate", templateDialogContent);
		// Routes the dialog content's validation messages into the dialog's own error area.
		templateDialogContent.setValidationErrorWidget(templateDialog.getValidationErrors());
		templateDialog.addCancelButton();

		final Button saveBtn = new Button();
		saveBtn.setText(this.language.get("label.save"));
		saveBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				presenter.saveUnitTypes();
			}
		});

		final Button cancelBtn = new Button();
		cancelBtn.setText(this.language.get("label.discardChanges"));
		cancelBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				presenter.cancel();
			}
		});

		final Button createUnitButton = new Button();

		createUnitButton.setText(this.language.get("label.addUnitType"));
		createUnitButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				// The dialog is shown before the templates are fetched, and its content is
				// refreshed when the presenter answers via displayUnitTemplates.
				templateDialog.center();
				presenter.getUnitTemplates();
			}
		});

		RootLayoutPresenterFactory.getPresenter().createToolbar(this.language.get("module.unitType"),
		                                                        saveBtn, cancelBtn, createUnitButton);
	}

	/**
	 * Each category gets a panel that starts with its heading, added to unitsPanel in the order
	 * getAllCategories yields.
	 */
	private void initUnitsPanel() {
		unitsPanel.clear();
		unitsPanel.setWidth("800px");
		for (final String category : UnitTypeUtil.getAllCategories()) {
			subPanels.put(category, getCategoryPanel(category));
			unitsPanel.add(subPanels.get(category));
		}
	}

	private VerticalPanel getCategoryPanel(final String category) {
		final VerticalPanel vp = new VerticalPanel();
		final HorizontalPanel headerPanel = getCategoryHeader(category);
		vp.add(headerPanel);
		return vp;
	}

	/**
	 * Builds a fresh header on each call, since a GWT widget can have only one parent and the
	 * header is re-added whenever a panel is cleared.
	 */
	private HorizontalPanel getCategoryHeader(final String category) {
		final HorizontalPanel headerPanel = new HorizontalPanel();
		headerPanel.setStyleName("unit-category-heading-container");
		final Label heading = new Label(UnitTypeUtil.getCategoryLabel(category, language));
		heading.addStyleName("unit-category-heading");
		headerPanel.add(heading);
		return headerPanel;
	}

	@Override
	public void renderUnitTypes(final List<UnitTypeUI> unitTypes) {
		// Empties every category panel first, so repeated renders do not stack items; with a null
		// list all panels end up empty without headings.
		clearCategoryPanels(unitTypes);
		if (unitTypes != null) {
			for (final UnitTypeUI unitType : unitTypes) {
				final UnitTypeWidget item =
						new UnitTypeWidget(unitType, itemListener, presenter, language);
				addUnitToPanelOfType(unitType, item);
			}
		}
	}

	/**
	 * A heading is re-added only for categories that occur in the list, and at most once thanks to
	 * the break; e.g. two units of type X give panel X one heading while every other panel stays
	 * empty.
	 */
	private void clearCategoryPanels(final List<UnitTypeUI> unitTypes) {
		for (final String category : subPanels.keySet()) {
			subPanels.get(category).clear();
			if (unitTypes == null) {
				continue;
			}
			for (final UnitTypeUI unit : unitTypes) {
				if (unit.getType().equals(category)) {
					final HorizontalPanel headerPanel = getCategoryHeader(category);
					subPanels.get(category).add(headerPanel);
					break;
				}
			}
		}
	}

	@Override
	public void addUnitType(final UnitTypeUI unitType) {
		final UnitTypeWidget item = new UnitTypeWidget(unitType, itemListener, presenter, language);
		addUnitToPanelOfType(unitType, item);
	}

	/**
	 * Precondition: getType must be a key of subPanels, as the looked-up panel is used without a
	 * null check.
	 */
	private void addUnitToPanelOfType(final UnitTypeUI unitType, final UnitTypeWidget item) {
		final VerticalPanel subPanel = subPanels.get(unitType.getType());
		item.getElement().setId(unitType.getTemplateName());
		// A panel with no widgets has no heading yet, so it is added first and stays the first
		// child; UnitTypeWidget.delete clears a panel down to zero when only the heading is left,
		// which makes this re-add it.
		if (subPanel.getWidgetCount() == 0) {
			final HorizontalPanel headerPanel = getCategoryHeader(unitType.getType());
			subPanel.add(headerPanel);
		}
		subPanel.add(item);
	}

	@Override
	public void displayUnitTemplates(final List<UnitTemplateUI> templates) {
		templateDialogContent.reRender(templates);
		// Re-sets the content after re-rendering so the dialog shows the refreshed template list.
		templateDialog.setContent(templateDialogContent);

	}

	@Override
	public void showSuccessMessage(final String messageCode) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				this.language.get(messageCode), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(final String message) {
		// The argument is used as a message key and translated here before display.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				this.language.get(message), StatusMessageView.Status.ERROR);

	}

	/**
	 * A QGwtException carries a message key plus optional parameters, turned into a String array
	 * (or null when absent) for translation; any other Throwable's raw message is passed on.
	 */
	@Override
	public void displayErrorMessage(final Throwable x) {
		if (x instanceof QGwtException) {
			final QGwtException qge = (QGwtException) x;
			final String message = qge.getMessage();
			String[] params = null;
			if (qge.getParameters() != null) {
				params = qge.getParameters().toArray(new String[0]);
			}

			// translate the message with its parameters
			final String translatedMessage = this.language.get(message, params);
			showErrorMessage(translatedMessage);
		}
		else {
			showErrorMessage(x.getMessage());
		}
	}

	/**
	 * Returns the same UnitTypeUI objects the widgets edit, not copies, and setOptions changes
	 * them in place; the instanceof check skips the heading rows.
	 */
	@Override
	public List<UnitTypeUI> getUnitTypes() {
		final List<UnitTypeUI> list = new ArrayList<UnitTypeUI>();
		for (final Map.Entry<String, VerticalPanel> entry : subPanels.entrySet()) {
			for (int i = 0; i < entry.getValue().getWidgetCount(); i++) {
				if (entry.getValue().getWidget(i) instanceof UnitTypeWidget) {
					final UnitTypeUI unitTypeUI =
							((UnitTypeWidget) entry.getValue().getWidget(i)).getUnitTypeUI();

					// fill empty optional option parameters with a default value
					setOptions(unitTypeUI);

					list.add(unitTypeUI);
				}
			}
		}
		return list;
	}

	/**
	 * Only Options parameters that are blank, not mandatory and not multi-select are filled: e.g.
	 * default "A" gives value "A"; blank default with options [x, y] gives x's value; no options
	 * leaves it blank.
	 */
	private void setOptions(final UnitTypeUI unitTypeUI) {
		for (final UnitParameterUI param : unitTypeUI.getParameters()) {
			if (param.getParameterType() == UnitParameterType.Options) {
				if (isParamValueEmpty(param)) {
					if (!param.isMandatory() && !param.isMultiSelect()) {
						if (isDefaultValueSet(param)) {
							param.setValue(param.getDefaultValue());
						} else {
							selectFirstOptionIfAvailible(param);
						}
					}
				}
			}
		}
	}

	/**
	 * Whitespace-only counts as empty, so "  " is treated like null.
	 */
	private boolean isParamValueEmpty(final UnitParameterUI param) {
		return param.getValue() == null || param.getValue().trim().length() == 0;
	}

	private boolean isDefaultValueSet(final UnitParameterUI param) {
		return param.getDefaultValue() != null && param.getDefaultValue().trim().length() > 0;
	}

	private void selectFirstOptionIfAvailible(final UnitParameterUI param) {
		if (param.getOptions() != null && param.getOptions().size() > 0) {
			param.setValue(param.getOptions().get(0).getValue());
		}
	}

}
