/*
 * Builds the branch editing form: fixed fields for enablement, name, description, opening and
 * closing hours, mobile flag, time zone, queue agent and id prefix, plus one extra grid row per
 * branch parameter added at runtime. setValuesFromBranch copies a BranchUI into the widgets, and
 * fillValuesForBranch copies the widgets back, saving empty hours and empty parameter values as
 * null. Parameter inputs are kept in configurableText, which is built on the first load and
 * refreshed in place on later loads. The latitude row carries a button that opens a map overlay,
 * created on first use, which writes into the latitude and longitude inputs. setSelectedBranch
 * should come before populateSelections so that the branch's agent is preselected.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.branch.BranchSelectionsUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.QAgentUI;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

import java.util.Collections;
import java.util.List;

public class GeneralSettings extends Composite {

	private static GeneralSettingsUiBinder uiBinder = GWT.create(GeneralSettingsUiBinder.class);

	interface GeneralSettingsUiBinder extends UiBinder<Widget, GeneralSettings> {
	}

	@UiField
	Grid branchPropsGrid;
	@UiField
	Label enabledLabel;
	@UiField
	CheckBox enabledBox;
	@UiField
	Label nameLabel;
	@UiField
	ValidatedTextInput nameText;
	@UiField
	Label descriptionLabel;
	@UiField
	TextArea descriptionArea;
	@UiField
	Label openHoursLabel;
	@UiField
	ValidatedTextInput openHoursText;
	@UiField
	Label closingHoursLabel;
	@UiField
	ValidatedTextInput closeHoursText;
	@UiField
	Label mobileEnabledLabel;
	@UiField
	CheckBox mobileBox;
	@UiField
	Label timeZoneLabel;
	@UiField
	ListBox timeZoneBox;

	private QLanguage language;

	/**
	 * One input per branch parameter, in sorted parameter order; it is null until
	 * showBranchParameters runs, which is how setValuesFromBranch tells a first load from a
	 * refresh.
	 */
	ValidatedTextInput[] configurableText;
	@UiField
	Label queueEngineLabel;
	@UiField
	ListBox queueEngineListBox;
	@UiField
	InlineLabel queueEngineStatusLabel;
	@UiField
	Label prefixLabel;
	@UiField
	ValidatedTextInput idPrefixTextBox;
	@UiField
	Label generalInformationLabel;
	@UiField
	Label additionalInformationLabel;
	@UiField
	Label runtimeSetupLabel;

	/**
	 * Read only by populateQueueEngines, to preselect the branch's queue agent.
	 */
	private BranchUI selectedBranch;
	/**
	 * Created on first use by showMapOverlay and reused after that.
	 */
	private IMapOverlay mapOverlay;


	/**
	 * Inputs of the label.latitude and label.longitude parameter rows, handed to the map overlay
	 * so that a picked position lands in them.
	 */
	private TextBox latitudeTextBox;
	private TextBox longitudeTextBox;

	public GeneralSettings(QLanguage lang) {
		language = lang;
		initWidget(uiBinder.createAndBindUi(this));

		enabledLabel.setText(language.get("label.enabled"));
		nameLabel.setText(language.get("label.name"));
		descriptionLabel.setText(language.get("label.description"));
		timeZoneLabel.setText(language.get("label.timeZone"));
		openHoursLabel.setText(language.get("label.openHours"));
		closingHoursLabel.setText(language.get("label.closingHours"));
		mobileEnabledLabel.setText(language.get("label.mobileEnabled"));
		queueEngineLabel.setText(language.get("label.qAgent"));
		prefixLabel.setText(language.get("label.branchPrefix"));
		generalInformationLabel.setText(language.get("label.generalInformation"));
		additionalInformationLabel.setText(language.get("label.additionalInformation"));
		runtimeSetupLabel.setText(language.get("label.runtimeSetup"));

		// Caps the description at 255 characters through the browser's maxlength attribute.
		descriptionArea.getElement().setAttribute("maxlength", "255");

		// When the value is committed, inserts a colon into a four-digit 24-hour time: 0930
		// becomes 09:30 and 2359 becomes 23:59, while 2460 has no match and stays as typed. Text
		// that already holds the colon also matches and is rewritten unchanged.
		openHoursText.addValueChangeHandler(new ValueChangeHandler() {
			@Override
			public void onValueChange(ValueChangeEvent event) {
				String str = openHoursText.getValue();
				str = str.replaceAll("([01][0-9]|[2][0-3]):?([0-5]\\d)", "$1:$2");
				openHoursText.setValue(str);
			}
		});

		// Adds the colon while the user types, once two characters are in.
		openHoursText.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				addColonAtRightPlace(openHoursText, event);

			}

		});

		// Five characters fit HH:MM; the allowed-keys pattern lists digits only, and the colon is
		// supplied by the handlers above.
		openHoursText.setMaxLength(5);
		openHoursText.setAllowedKeys("^([0-9])+$");

		// Same colon handling as the opening-hours field.
		closeHoursText.addValueChangeHandler(new ValueChangeHandler() {
			@Override
			public void onValueChange(ValueChangeEvent event) {
				String str = closeHoursText.getValue();
				str = str.replaceAll("([01][0-9]|[2][0-3]):?([0-5]\\d)", "$1:$2");
				closeHoursText.setValue(str);
			}
		});

		closeHoursText.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				addColonAtRightPlace(closeHoursText, event);

			}

		});

		closeHoursText.setMaxLength(5);
		closeHoursText.setAllowedKeys("^([0-9])+$");

		// New branches start enabled; clearData restores this default.
		enabledBox.setValue(true);
	}

	/**
	 * Appends a colon whenever the field text is exactly two characters long after a key release,
	 * so typing 0 then 9 gives 09: and the next two digits complete HH:MM.
	 */
	private void addColonAtRightPlace(ValidatedTextInput field, KeyUpEvent event) {

		String text = field.getText();

		if (text.length() == 2 && (event.getNativeKeyCode() != KeyCodes.KEY_BACKSPACE || event.getNativeKeyCode() != KeyCodes.KEY_BACKSPACE)) {
			field.setText(text + ":");
		}

	}

	public void initializeTimeZoneList(List<String> timezones) {
		timeZoneBox.clear();
		for (String timezone : timezones) {
			timeZoneBox.addItem(timezone);
		}
	}

	/**
	 * Fills the list the same way as the one-argument overload, then selects the first entry whose
	 * text equals selected; if no entry matches, no selection is made here.
	 */
	public void initializeTimeZoneList(List<String> timezones, String selected) {
		timeZoneBox.clear();
		for (String timezone : timezones) {
			timeZoneBox.addItem(timezone);
		}
		for (int i = 0; i < timeZoneBox.getItemCount(); i++) {
			if (timeZoneBox.getItemText(i).equals(selected)) {
				timeZoneBox.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Resets only these core fields; the prefix, mobile flag, time zone and parameter inputs keep
	 * their values.
	 */
	private void clearData() {
		enabledBox.setValue(true);
		nameText.setValue("");
		descriptionArea.setText("");
		openHoursText.setValue("");
		closeHoursText.setValue("");
	}

	/**
	 * A null branch clears the form, and a null prefix leaves the prefix box as it was. The time
	 * zone is matched by item text, so initializeTimeZoneList must have filled the list first.
	 */
	public void setValuesFromBranch(BranchUI branch) {
		if (branch != null) {
			if (branch.getBranchPrefix() != null) {
				idPrefixTextBox.setValue(branch.getBranchPrefix());
			}
			enabledBox.setValue(branch.getEnabled());
			nameText.setValue(branch.getName());
			descriptionArea.setText(branch.getDescription());
			mobileBox.setValue(branch.getMobileEnabled());
			openHoursText.setValue(branch.getOpeningHour());
			closeHoursText.setValue(branch.getClosingHour());

			for (int i = 0; i < timeZoneBox.getItemCount(); i++) {
				if (timeZoneBox.getItemText(i).equals(branch.getTimeZone())) {
					timeZoneBox.setSelectedIndex(i);
					break;
				}
			}
			int branchPropsGridSize = branchPropsGrid.getRowCount();
			// Check if the parameter list has already been populated,
			// otherwise show parameter list
			if (configurableText == null) {
				showBranchParameters(branch.getBranchParameters());
			} else {
				updateBranchParameters(branch.getBranchParameters());
			}

		} else {
			clearData();
		}
	}

	/**
	 * Throws IllegalArgumentException for a null branch. Parameter values are copied by index, so
	 * the parameter inputs must exist and line up with the branch's parameter list.
	 */
	public void fillValuesForBranch(BranchUI branchToFill) {
		if (branchToFill == null) {
			throw new IllegalArgumentException("Branch missing. Can not set branch properties");
		}
		branchToFill.setEnabled(enabledBox.getValue());
		branchToFill.setName(nameText.getValue());
		branchToFill.setDescription(descriptionArea.getText());
		if (!openHoursText.getValue().isEmpty())
			branchToFill.setOpeningHour(openHoursText.getValue());
		else
			branchToFill.setOpeningHour(null);
		if (!closeHoursText.getValue().isEmpty())
			branchToFill.setClosingHour(closeHoursText.getValue());
		else
			branchToFill.setClosingHour(null);
		// Stores the value of the selected time-zone item, which is its text as added by
		// initializeTimeZoneList.
		branchToFill.setTimeZone(timeZoneBox.getValue(timeZoneBox.getSelectedIndex()));
		branchToFill.setMobileEnabled(mobileBox.getValue());
		String queueEngineId = getQueueEngineId();
		branchToFill.setQueueEngineId(queueEngineId);
		// An empty prefix is generated from the name and also written back into the prefix box, so
		// the form shows what was saved.
		if (idPrefixTextBox.getValue().isEmpty()) {
			String generatedPrefix = generateBranchUnitIdPrefix(nameText.getValue());
			branchToFill.setBranchPrefix(generatedPrefix);
			idPrefixTextBox.setValue(generatedPrefix);
		} else {
			branchToFill.setBranchPrefix(idPrefixTextBox.getValue());
		}
		// Empty inputs are saved as null.
		for (int i = 0; i < branchToFill.getBranchParameters().size(); i++) {
			if (!configurableText[i].getValue().isEmpty()) {
				branchToFill.getBranchParameters().get(i).setValue(configurableText[i].getValue());
			} else {
				branchToFill.getBranchParameters().get(i).setValue(null);
			}
		}
	}

	/**
	 * Uppercases the first three characters, so Gothenburg gives GOT. A name shorter than three
	 * characters is returned unchanged, so ab stays ab.
	 */
	private String generateBranchUnitIdPrefix(String name) {
		String prefix = name;
		if (prefix.length() >= 3) {
			// Take and uppercase first 3 letters as a prefix
			prefix = prefix.substring(0, 3).toUpperCase();
		}
		return prefix;
	}

	/**
	 * Sorts the given list in place, then appends one label-and-input row per parameter after the
	 * existing grid rows, so the rows and configurableText share that order. Each label is the
	 * localized text for the parameter key, and a non-empty validation pattern becomes a
	 * regular-expression check with a localized error. A second call would append a second set of
	 * rows, which is why setValuesFromBranch calls this only while configurableText is null.
	 */
	public void showBranchParameters(List<BranchParameterUI> parameters) {
		int row = branchPropsGrid.getRowCount();
		configurableText = new ValidatedTextInput[parameters.size()];
		Collections.sort(parameters);
		for (int i = 0; i < parameters.size(); i++) {
			branchPropsGrid.insertRow(row + i);
			BranchParameterUI branchParameter = parameters.get(i);
			branchPropsGrid.setWidget(row + i, 0, new Label(language.get(branchParameter.getKey())));
			configurableText[i] = new ValidatedTextInput();
			if (branchParameter.getValue() != null) {
				configurableText[i].setValue(branchParameter.getValue());
			}
			if (branchParameter.getValidationPattern() != null && !branchParameter.getValidationPattern().isEmpty()) {
				configurableText[i].setRegExpValidator(branchParameter.getValidationPattern(), language.get("error.gui.branch.parameterValueInvalid"));
			}
			branchPropsGrid.setWidget(row + i, 1, configurableText[i]);
			// Only the latitude row gets the map button; the longitude input is just remembered.
			if ("label.latitude".equals(branchParameter.getKey())) {
				latitudeTextBox = configurableText[i];
				createSelectPositionButton(configurableText[i], row + i);
			} else if ("label.longitude".equals(branchParameter.getKey())) {
				longitudeTextBox = configurableText[i];
			}
		}
	}

	/**
	 * Wraps the input in a panel with the button in column 1. From then on updateBranchParameters
	 * takes the input out of that panel.
	 */
	private void createSelectPositionButton(ValidatedTextInput input, int rowNr) {
		FlowPanel wrapper = new FlowPanel();
		wrapper.add(input);
		Button selectPositionButton = new Button(language.get("label.selectPosition"));
		selectPositionButton.setStyleName("btn smallbtn");
		selectPositionButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				showMapOverlay();
			}
		});
		wrapper.add(selectPositionButton);
		branchPropsGrid.setWidget(rowNr, 1, wrapper);
	}

	/**
	 * On the first call, builds the overlay at the window size minus 300 pixels each way. If
	 * construction or linking throws, the connectionless overlay is kept from then on, so later
	 * clicks only show its alert.
	 */
	void showMapOverlay() {
		if (mapOverlay == null) {
			try {
				mapOverlay = new MapOverlay(Window.getClientWidth() - 300, Window.getClientHeight() - 300, language);
				mapOverlay.linkLatitudeInputs(latitudeTextBox);
				mapOverlay.linkLongitudeInputs(longitudeTextBox);
			} catch (Exception e) {
				mapOverlay = new MapOverlayWithoutConnection();
			}
		}
		mapOverlay.show();
	}

	/**
	 * Writes new values into the existing rows and assumes the parameter rows are the last rows of
	 * the grid: with 12 rows and 3 parameters it updates rows 9, 10 and 11. The list is sorted
	 * again so that the values meet the rows in the order showBranchParameters used. A FlowPanel
	 * cell is the latitude wrapper, and its first child is the input.
	 */
	public void updateBranchParameters(List<BranchParameterUI> parameters) {
		int row = branchPropsGrid.getRowCount() - parameters.size();
		Collections.sort(parameters);
		for (int i = 0; i < parameters.size(); i++) {
			Widget nextWidget = branchPropsGrid.getWidget(row + i, 1);
			if (nextWidget instanceof FlowPanel) {
				nextWidget = ((FlowPanel) nextWidget).getWidget(0);
			}
			if (nextWidget instanceof ValidatedTextInput) {
				ValidatedTextInput textBox = (ValidatedTextInput) nextWidget;
				textBox.setText(parameters.get(i).getValue());
			}
		}
	}

	/**
	 * Call this before populateSelections so that the matching queue agent gets selected. A null
	 * prefix leaves the prefix box unchanged.
	 */
	public void setSelectedBranch(BranchUI selectedBranch) {
		this.selectedBranch = selectedBranch;
		if (selectedBranch.getBranchPrefix() != null) {
			idPrefixTextBox.setValue(selectedBranch.getBranchPrefix());
		}
	}

	public void populateSelections(BranchSelectionsUI selections) {
		populateQueueEngines(selections.getQAgents());

	}

	/**
	 * Each item shows the agent name and carries its host id as value, and the item whose host id
	 * equals the selected branch's queue engine id is selected as it is added. With fewer than two
	 * agents there is nothing to switch to, so the box is disabled and gets no change handler.
	 */
	private void populateQueueEngines(final List<QAgentUI> agents) {
		queueEngineListBox.clear();
		for (QAgentUI agent : agents) {
			queueEngineListBox.addItem(agent.getName(), agent.getHostId());
			if (selectedBranch != null && agent.getHostId().equals(selectedBranch.getQueueEngineId())) {
				int lastIndex = queueEngineListBox.getItemCount() - 1;
				queueEngineListBox.setSelectedIndex(lastIndex);
			}
		}
		updateAgentStatus(agents);

		if (queueEngineListBox.getItemCount() > 1) {
			queueEngineListBox.addChangeHandler(new ChangeHandler() {
				@Override
				public void onChange(ChangeEvent event) {
					updateAgentStatus(agents);
				}
			});
		} else {
			queueEngineListBox.setEnabled(false);
		}
	}

	/**
	 * Colours the status label for the agent whose host id is selected: red for disconnected,
	 * green for connected and gray otherwise. If no agent matches, the label keeps its previous
	 * text.
	 */
	private void updateAgentStatus(List<QAgentUI> agents) {
		String value = getQueueEngineId();
		for (QAgentUI agent : agents) {
			if (!agent.getHostId().equals(value)) {
				continue;
			}
			if (agent.getStatus().equals(QAgentUI.Status.DISCONNECTED)) {
				queueEngineStatusLabel.getElement().getStyle().setColor("red");
				queueEngineStatusLabel.setText(language.get("label.disconnected.uppercase"));
			} else if (agent.getStatus().equals(QAgentUI.Status.CONNECTED)) {
				queueEngineStatusLabel.getElement().getStyle().setColor("green");
				queueEngineStatusLabel.setText(language.get("label.connected.uppercase"));
			} else {
				queueEngineStatusLabel.getElement().getStyle().setColor("gray");
				queueEngineStatusLabel.setText(language.get("label.unknown.uppercase"));
			}
			break;
		}
	}

	/**
	 * Returns the selected item's value, which is the agent host id, or null when nothing is
	 * selected.
	 */
	private String getQueueEngineId() {
		String retId = null;
		if (queueEngineListBox.getSelectedIndex() >= 0) {
			retId = queueEngineListBox.getValue(queueEngineListBox.getSelectedIndex());
		}
		return retId;
	}
}
