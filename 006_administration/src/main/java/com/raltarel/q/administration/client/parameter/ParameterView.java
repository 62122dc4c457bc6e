/*
 * Shows the global parameters in three sections (general, application and agent) bound from a
 * UiBinder template. A toolbar passes Save and Discard to the presenter. displayParameters empties
 * the sections and groups each definition into a collapsible category taken from its key.
 * ParameterRenderUtil then adds an editor row that writes into the holder's value map. The show
 * methods translate a message key with its arguments and post it to the root layout's status area
 * with the matching status.
 */
package com.raltarel.q.administration.client.parameter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.param.ParameterDefinitionUI;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.HashMap;
import java.util.Map;

/**
 * The ParameterView implementation using GWT UiBinder. Uses the
 * {@link ParameterRenderUtil} for rendering values and editors.
 */
public class ParameterView extends Composite implements ParameterPresenter.View {
	private static ParameterViewUiBinder uiBinder = GWT.create(ParameterViewUiBinder.class);
	private final static String PASSWORD_MASK = "        ";

	interface ParameterViewUiBinder extends UiBinder<Widget, ParameterView> {
	}

	/**
	 * Receives the save and discard requests from the toolbar buttons.
	 */
	private ParameterPresenter presenter;
	private QLanguage language;

	@UiField
	MyStyle style;

	@UiField
	Label genParamHeading;

	@UiField
	Label appParamHeading;

	@UiField
	Label agentParamHeading;

	@UiField
	FlowPanel generalParameterPanel;

	@UiField
	FlowPanel applicationParameterPanel;

	@UiField
	FlowPanel agentParameterPanel;
	
	/**
	 * CSS class names bound from the template's style block.
	 */
	public interface MyStyle extends CssResource {
		String cellTablePadding();

		String tableHeading();

		String paramHeading();
	}

	/**
	 * Creates a new ParameterView
	 * 
	 * @param presenter
	 *            the presenter
	 * @param language
	 *            the language used for labels and messages
	 */
	@SuppressWarnings("deprecation")
	public ParameterView(ParameterPresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;
		// The toolbar is built before the template is bound, and it is placed in the root layout
		// rather than in this widget.
		initToolbar();
		initWidget(uiBinder.createAndBindUi(this));
		genParamHeading.setText(language.get("label.generalParameters"));
		appParamHeading.setText(language.get("label.applicationParameters"));
		agentParamHeading.setText(language.get("label.agentParameters"));
	}

	private void initToolbar() {
		Button saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				presenter.save();
			}

		});

		Button discardButton = new Button(language.get("label.discardChanges"));
		discardButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.discard();
			}
		});

		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.parameters"),
				saveButton, discardButton);

	}

	@Override
	public void displayParameters(ParameterHolderUI holder) {
		// Clearing first makes repeated calls, such as the one after discard, replace the sections
		// instead of appending to them.
		generalParameterPanel.clear();
		applicationParameterPanel.clear();
		agentParameterPanel.clear();
		
		// No default-value map is given, and rows use includeDefaultValue false, so no default
		// labels appear; restore icons are still added.
		ParameterRenderUtil util = new ParameterRenderUtil(language, holder.getValues());

		// Built fresh on each call, so categories are rebuilt from scratch every time.
		Map<String, DisclosurePanel> map = new HashMap<String, DisclosurePanel>();
		for (ParameterDefinitionUI definition : holder.getDefinitions()) {
			
			
			int indexOfFirstPoint = definition.getKey().indexOf(".");
			int indexOfSecondPoint = definition.getKey().indexOf(".",indexOfFirstPoint +1);
			
			// Keys with only one dot use the part before that dot as category.
			if(indexOfSecondPoint < 0){
				indexOfSecondPoint = indexOfFirstPoint;
			}

			// Examples: "general.mail.host" gives "general.mail", and "agent.port" gives "agent".
			String category = definition.getKey().substring(0, indexOfSecondPoint);
			if (!map.containsKey(category)) {
				addParameterCategory(map, category);
			}
			// Each category's content is the FlexTable set in addParameterCategory, which is why
			// the cast works.
			FlexTable grid = (FlexTable) map.get(category).getContent();
			// A category's position follows the first definition seen for it, and rows follow
			// definition order within each category.
			util.addParameterToCategory(grid, definition, holder.getValue(definition.getKey()), false, true);
		}
	}

	void addParameterCategory(Map<String, DisclosurePanel> map, String category) {
		// The title is the translation of "label." plus the category, and the panel starts open.
		DisclosurePanel panel = new DisclosurePanel(language.get("label." + category));
		panel.setAnimationEnabled(true);
		panel.setOpen(true);
		panel.add(new FlexTable());
		map.put(category, panel);
		// Matching includes the trailing dot. A category "agent" from "agent.port" goes to the
		// application section, while "agent.port.x" gives "agent.port" and goes to the agent
		// section.
		if(category.startsWith("general.")){
			generalParameterPanel.add(panel);
		}else if(category.startsWith("agent.")){
			agentParameterPanel.add(panel);
		}else{
			applicationParameterPanel.add(panel);
		}
	}

	@Override
	public void showError(String messagePropertyKey, String... argValues) {
		// The translated text is posted with error status; the two methods below do the same with
		// success and info.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, argValues), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showSuccess(String messagePropertyKey, String... argValues) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, argValues), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showInfo(String messagePropertyKey, String... argValues) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, argValues), StatusMessageView.Status.INFO);
	}

}
