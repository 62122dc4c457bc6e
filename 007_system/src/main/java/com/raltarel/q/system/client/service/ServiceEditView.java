/*
 * Builds a form of labelled inputs above a mapping graph, puts Save and Discard buttons on the
 * shared root layout toolbar, and turns presenter calls into widget state. The displayed service
 * object is shared state. displayService, renderMappingGraph and clearInputs replace it.
 * displayPopulateTicketTemplates reads its ticket template id to preselect a layout. Save writes
 * the input values back into that same object before handing it to the presenter. Templates should
 * therefore be populated after a service is displayed, or no layout is preselected from it.
 */
package com.raltarel.q.system.client.service;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.service.widget.MappingGraph;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.TimeUI;

import java.util.List;

/**
 * Edits one service: internal and external names and descriptions, target serving time, ticket
 * layout, mobile and booking flags, and the mapping graph of delivered services and outcomes.
 * Saving sends the displayed service with the values of the inputs.
 */
public class ServiceEditView extends Composite implements ServiceEditPresenter.View {

	private QLanguage language;
	private ServiceEditPresenter presenter;
	/**
	 * Starts as an empty service, so Save and template population work before any service is
	 * displayed; fields this form has no input for keep whatever the last assigned service held.
	 */
	private ServiceUI displayedService = new ServiceUI();
	private TextBox internalNameInput = new TextBox();
	private TextArea internalDescriptionInput = new TextArea();
	private TextBox externalNameInput = new TextBox();
	private TextArea externalDescriptionInput = new TextArea();
	private TextBox minutesInput = new TextBox();
	private TextBox secondsInput = new TextBox();
	private ListBox ticketTemplateBox = new ListBox();
	private CheckBox mobileEnabledBox = new CheckBox();
	private CheckBox bookingEnabledBox = new CheckBox();
	private Label languagesLabel = new Label();
	private MappingGraph mappingGraph = new MappingGraph();

	public ServiceEditView(final ServiceEditPresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;
		FlexTable table = new FlexTable();
		int row = 0;
		table.setText(row, 0, language.get("label.internalName"));
		table.setWidget(row++, 1, internalNameInput);
		table.setText(row, 0, language.get("label.internalDescription"));
		table.setWidget(row++, 1, internalDescriptionInput);
		table.setText(row, 0, language.get("label.externalName"));
		table.setWidget(row++, 1, externalNameInput);
		table.setText(row, 0, language.get("label.externalDescription"));
		table.setWidget(row++, 1, externalDescriptionInput);
		FlowPanel timePanel = new FlowPanel();
		// The boxes only limit length, to three digits of minutes and two of seconds; their text
		// is passed on as typed.
		minutesInput.setMaxLength(3);
		secondsInput.setMaxLength(2);
		timePanel.add(minutesInput);
		timePanel.add(new Label(":"));
		timePanel.add(secondsInput);
		table.setText(row, 0, language.get("label.targetServingTime"));
		table.setWidget(row++, 1, timePanel);
		table.setText(row, 0, language.get("label.ticketLayout"));
		table.setWidget(row++, 1, ticketTemplateBox);
		table.setText(row, 0, language.get("label.mobileEnabled"));
		table.setWidget(row++, 1, mobileEnabledBox);
		table.setText(row, 0, language.get("label.bookingEnabled"));
		table.setWidget(row++, 1, bookingEnabledBox);
		table.setText(row, 0, language.get("label.languages"));
		table.setWidget(row++, 1, languagesLabel);
		// TextArea has no max length setter, so the 255 character limit goes on the DOM element's
		// maxlength attribute.
		internalDescriptionInput.getElement().setAttribute("maxlength", "255");
		externalDescriptionInput.getElement().setAttribute("maxlength", "255");
		// Keeps the mapping graph's root node named after the internal name; setValue calls in
		// displayService and clearInputs do not fire this event, only committed user edits do.
		internalNameInput.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				mappingGraph.updateRootNodeName(event.getValue());
			}
		});
		FlowPanel panel = new FlowPanel();
		panel.add(table);
		panel.add(mappingGraph);
		// The buttons are not part of this panel; they go to the root layout toolbar below.
		initWidget(panel);

		Button saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// fillService returns the displayed service itself, updated from the inputs, not a
				// new object.
				presenter.saveService(fillService());
			}
		});
		Button discardButton = new Button(language.get("label.discardChanges"));
		discardButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.discardChanges();
			}
		});
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.service"), saveButton, discardButton);
	}

	/**
	 * Copies the inputs into displayedService in place. Box values are ids written as strings by
	 * displayPopulateTicketTemplates, so selecting the item with value "4" sets id 4, and an empty
	 * box (index -1) sets null. Languages and the mapping graph are not read here.
	 */
	private ServiceUI fillService() {
		ServiceUI service = displayedService;
		service.setInternalName(internalNameInput.getValue());
		service.setInternalDescription(internalDescriptionInput.getValue());
		service.setExternalName(externalNameInput.getValue());
		service.setExternalDescription(externalDescriptionInput.getValue());
		service.setTargetServingTime(new TimeUI(minutesInput.getValue(), secondsInput.getValue()));
		int selected = ticketTemplateBox.getSelectedIndex();
		service.setTicketTemplateId(selected >= 0 ? Integer.valueOf(ticketTemplateBox.getValue(selected)) : null);
		service.setMobileEnabled(mobileEnabledBox.getValue());
		service.setBookingEnabled(bookingEnabledBox.getValue());
		return service;
	}

	/**
	 * Replaces the shared service and fills the text, time and flag inputs; the ticket layout box,
	 * the languages label and the mapping graph are left to their own calls.
	 */
	@Override
	public void displayService(ServiceUI service) {
		displayedService = service;
		internalNameInput.setValue(service.getInternalName());
		internalDescriptionInput.setValue(service.getInternalDescription());
		externalNameInput.setValue(service.getExternalName());
		externalDescriptionInput.setValue(service.getExternalDescription());
		// A service without a target time blanks both time boxes, so values from the previous
		// service do not remain.
		if (service.getTargetServingTime() != null) {
			minutesInput.setValue(service.getTargetServingTime().getMinutes());
			secondsInput.setValue(service.getTargetServingTime().getSeconds());
		} else {
			minutesInput.setValue("");
			secondsInput.setValue("");
		}
		mobileEnabledBox.setValue(service.getMobileEnabled());
		bookingEnabledBox.setValue(service.isBookingEnabled());
	}

	/**
	 * Resets to a fresh empty service and blank inputs; the ticket layout box keeps its items and
	 * selection, and the mapping graph is not reset.
	 */
	@Override
	public void clearInputs() {
		displayedService = new ServiceUI();
		internalNameInput.setValue("");
		internalDescriptionInput.setValue("");
		externalNameInput.setValue("");
		externalDescriptionInput.setValue("");
		minutesInput.setValue("");
		secondsInput.setValue("");
		mobileEnabledBox.setValue(false);
		bookingEnabledBox.setValue(false);
	}

	/**
	 * Also replaces the shared service, so whichever of this and displayService runs last decides
	 * which object Save fills.
	 */
	@Override
	public void renderMappingGraph(ServiceUI service) {
		displayedService = service;
		mappingGraph.initService(service, presenter);
	}

	/**
	 * Lists the layouts and selects the one of the displayed service, else the first.
	 */
	@Override
	public void displayPopulateTicketTemplates(List<IdAndNameUI> ticketTemplates) {
		ticketTemplateBox.clear();
		for (IdAndNameUI template : ticketTemplates) {
			ticketTemplateBox.addItem(template.getName(), String.valueOf(template.getId()));
			// The service's id is only the argument of equals, so a service without a template id
			// matches no item and no item is explicitly selected.
			if (template.getId().equals(displayedService.getTicketTemplateId())) {
				ticketTemplateBox.setSelectedIndex(ticketTemplateBox.getItemCount() - 1);
			}
		}
	}

	@Override
	public void displayPopulateOutcomes(List<IdAndNameUI> outcomes) {
		mappingGraph.initAllOutcomes(outcomes);
	}

	@Override
	public void showSuccessMessage(String i18nKey) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(i18nKey), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(String i18nKey, String... i18nArgs) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(i18nKey, i18nArgs), StatusMessageView.Status.ERROR);
	}

	@Override
	public void populateSystemLanguages(List<SystemLanguageUI> systemLanguages) {
		// Joins descriptions with a comma and a space, so English and Swedish give "English,
		// Swedish"; an empty list gives an empty label.
		StringBuilder text = new StringBuilder();
		for (SystemLanguageUI systemLanguage : systemLanguages) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(systemLanguage.getLanguageDescription());
		}
		languagesLabel.setText(text.toString());
	}
}
