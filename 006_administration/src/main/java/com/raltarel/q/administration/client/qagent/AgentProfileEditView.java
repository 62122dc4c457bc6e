/*
 * Builds the agent profile edit screen: a name and folder form, a zip upload form, a file tree of
 * the uploaded content and a panel of parameter overrides grouped by category. The presenter
 * drives it through setPresenter, renderProfile, renderParameters, renderScannedDisc and
 * uploadFile, while the toolbar's save and discard buttons call back into the presenter. A save
 * must pass the checks here before presenter.saveProfile is called. uploadFile submits the form,
 * and the submit-complete handler parses the JSON reply; on an accepted archive it asks the
 * presenter to rescan and list the folder. The isSavedProfile flag and the discard button's
 * enabled state are shared across these steps.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.parameter.ParameterRenderUtil;
import com.raltarel.q.administration.client.qagent.widget.FileTreeWidget;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.param.ParameterDefinitionUI;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.XsrfProtectedWidget;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.HashMap;
import java.util.Map;

public class AgentProfileEditView extends XsrfProtectedWidget implements AgentProfileEditPresenter.View {
	private static AgentProfileEditViewUiBinder uiBinder = GWT
			.create(AgentProfileEditViewUiBinder.class);

    /**
     * Codes compared against the response field of the upload reply; any other value is treated as
     * an invalid profile whose missing files are reported.
     */
    private static final String ACCEPTED_FORMAT = "ACCEPTED_FORMAT";
    private static final String ERROR_EXTRACTING = "ERROR_EXTRACTING";

	@UiField
	FlowPanel parameterPanel;
	@UiField
	TextBox nameInput;
	/**
	 * Hidden in the constructor; uploadFile copies the folder name into it just before submitting.
	 */
	@UiField
	TextBox folderNameParameter;
	@UiField
	FormPanel uploadForm;
	@UiField
	FileUpload fileUpload;
	@UiField
	TextBox folderNameInput;
	@UiField
	HTMLPanel uploadPartPanel;
	@UiField
	FlowPanel fileTreePartPanel;
	
	// XSRF token, populated at runtime
	@UiField Hidden xsrfToken;
	
	@UiField
	InlineLabel generalLabel, nameLabel, softwareUpgradeLabel, folderNameLabel, fileLabel;
	@UiField
	InlineLabel overrideParameterLabel, contentLabel;
	
	private AgentProfileEditPresenter presenter;
	
	private QLanguage language;
	
	private Button saveButton;
	private Button discardButton;
	/**
	 * Becomes true once a stored profile is rendered or a file has been submitted, letting save
	 * proceed without a file selected in the upload field.
	 */
	private boolean isSavedProfile = false;
	
	interface AgentProfileEditViewUiBinder extends UiBinder<Widget, AgentProfileEditView> {
	}

	/**
	 * JSON response returned by the profile upload.
	 */
	private static class AgentProfileUpdateResponseJs extends JavaScriptObject {
		/**
		 * JavaScriptObject subclasses need a protected no-arg constructor; instances here come
		 * only from JsonUtils.safeEval.
		 */
		protected AgentProfileUpdateResponseJs() {}

		// JSNI methods to get uploaded file info.
		public final native String getResponse() /*-{ return this.response; }-*/;
		/**
		 * Read only when the response is neither accepted nor an extraction error, to name the
		 * files the archive lacks.
		 */
		public final native String getMissingFiles() /*-{ return this.missingFiles; }-*/;
	}

	public AgentProfileEditView(QLanguage language) {
		this.language = language;
		// The binder must run first: it assigns the @UiField widgets that the handler and label
		// setup below use.
		initWidget(uiBinder.createAndBindUi(this));
		initUploadFormSubmitHandler();
		initUploadFormSubmitCompleteHandler();
		
		// Setup language
		setupLanguage();
		
        saveButton = new Button(language.get("label.save"));
        initSaveClickHandler(saveButton);
        
        folderNameParameter.setVisible(false);
        
        populateXsrfField(xsrfToken);
        
        discardButton = new Button(language.get("label.discardChanges"));	   
        discardButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                presenter.discard();
            }
        });

        // Both buttons live in the shared page toolbar rather than in this widget's template.
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.agentProfile"), saveButton, discardButton);

	}

	private void setupLanguage() {
		generalLabel.setText(language.get("label.general"));
		nameLabel.setText(language.get("label.name"));
		softwareUpgradeLabel.setText(language.get("label.softwareUpgrade"));
		folderNameLabel.setText(language.get("label.folderName"));
		fileLabel.setText(language.get("label.file"));
		overrideParameterLabel.setText(language.get("label.overrideGlobalParameters"));
		contentLabel.setText(language.get("label.agentProfileContent"));
	}

	/**
	 * While uploading, the upload controls are hidden and the file tree area shows only an
	 * uploading label; the complete handler restores them.
	 */
	private void initUploadFormSubmitHandler() {
		uploadForm.addSubmitHandler(new FormPanel.SubmitHandler() {
			
			public void onSubmit(FormPanel.SubmitEvent event) {
				uploadPartPanel.setVisible(false);
				fileTreePartPanel.clear();
				fileTreePartPanel.add(new Label(language.get("label.uploading")));
			}
		});
	}

	private void initUploadFormSubmitCompleteHandler() {
		uploadForm.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				String response = event.getResults();
				AgentProfileUpdateResponseJs updateResponse = getUpdateResponse(response);
				fileTreePartPanel.clear();
				// A reply that is not valid JSON arrives here as null and is reported like an
				// extraction failure; discard is re-enabled because uploadFile disabled it.
				if (updateResponse == null || updateResponse.getResponse().equals(ERROR_EXTRACTING)) {
					showErrorMessage(language.get("error.agentProfile.extract"));
					discardButton.setEnabled(true);
				} else if (updateResponse.getResponse().equals(ACCEPTED_FORMAT)) {
					folderNameInput.setEnabled(false);
					showSuccessMessage(language.get("info.agentProfile.fileUploaded", folderNameInput.getValue()));
					fileTreePartPanel.add(new Label(language.get("label.loadingFiles")));
					presenter.forceMediaScan();
					presenter.scanDisc(folderNameInput.getValue());
				} else {
					folderNameInput.setEnabled(true);
					showErrorMessage(language.get("error.agentProfile.invalidProfile", updateResponse.getMissingFiles()));
					discardButton.setEnabled(true);
				}
				// Runs on every outcome, undoing the hiding done in the submit handler.
				uploadPartPanel.setVisible(true);
			}
		});
	}
	
	private void initSaveClickHandler(Button saveButton) {
    	// Messages and the pattern are read once when the handler is built, not on every click.
    	final String missingName = language.get("error.agentProfile.missingName");
    	final String missingFolderName = language.get("error.agentProfile.missingFolderName");
    	final String invalidFolderName = language.get("error.agentProfile.invalidFolderName");
    	// Applied to the folder name wrapped in slashes: "agent1.0" becomes "/agent1.0/" and
    	// matches, while "a/b" becomes "/a/b/" and fails because only one closing separator may
    	// follow the single run of allowed characters; a space also fails.
    	final String folderNameRegexp = "[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]";
    	
        saveButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
            	String name = nameInput.getValue();
            	String folderName = folderNameInput.getValue();
            	String matchFolderName = "/" + folderName + "/";
            	// Checks run in order and only the first failure is shown: the name and the folder
            	// must be non-blank and the folder must match the pattern.
            	if (name.trim().length() < 1) {
            		showErrorMessage(missingName);
            	} else if (folderName.trim().length() < 1) {
            		showErrorMessage(missingFolderName);
            	} else if (!matchFolderName.matches(folderNameRegexp)) {
            		showErrorMessage(invalidFolderName);
            	} else if (isSavedProfile || isFileSelected()) {   
                    if (isFileSelected() && !fileUpload.getFilename().endsWith(".zip")) { // Filename returns C:\fakepath\Agent_1.0.0.zip
                        // The suffix check is case-sensitive, so "Agent.ZIP" is rejected.
                        showErrorMessage(language.get("error.agentProfile.requireZipFile"));
                    } else {
                    	presenter.saveProfile(name, folderName);
                    }
            	} else {
            		showErrorMessage(language.get("error.agentProfile.noFileSelected"));
            	}
            }
        });
	}
	
	private AgentProfileUpdateResponseJs getUpdateResponse(String json) {
		try {
			// safeEval throws IllegalArgumentException for text that is not valid JSON, and that
			// case returns null.
			return JsonUtils.<AgentProfileUpdateResponseJs> safeEval(json); // Avoid possible script injection
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	private void showErrorMessage(String text) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(text, StatusMessageView.Status.ERROR);
	}
	
	private void showSuccessMessage(String text) {
	    RootLayoutPresenterFactory.getPresenter().showStatusMessage(text, StatusMessageView.Status.SUCCESS);
	}	

	@Override
	public void setPresenter(AgentProfileEditPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void renderProfile(AgentProfileUI result) {
		nameInput.setValue(result.getName());
		folderNameInput.setValue(result.getFolderName());
		// A stored profile's folder cannot be renamed here; marking it saved lets save run without
		// a new upload.
		folderNameInput.setEnabled(false);
		isSavedProfile = true;
	}

	@Override
	public void renderParameters(ParameterHolderUI holder, Integer selectedProfileId) {
		parameterPanel.clear();
		Map<String, DisclosurePanel> map = new HashMap<String, DisclosurePanel>();
		ParameterRenderUtil util = new ParameterRenderUtil(language, holder.getValues(), holder.getDefaultProfileValues());
		for (ParameterDefinitionUI definition : holder.getDefinitions()) {
			// get first dot
			int indexOfFirstPoint = definition.getKey().indexOf(".");
			// get second dot if exists
			int indexOfSecondPoint = definition.getKey().indexOf(".",
					indexOfFirstPoint + 1);
			// With only one dot the category is the text before it, otherwise the text before the
			// second dot: "a.b.c" gives "a.b" and "a.b" gives "a". A key with no dot leaves both
			// indexes at -1 and substring throws.
			if (indexOfSecondPoint < 0) {
				indexOfSecondPoint = indexOfFirstPoint;
			}
			String category = definition.getKey().substring(0,
					indexOfSecondPoint);
			// The first definition of a category creates its panel, so categories appear in the
			// order their first keys arrive.
			if (!map.containsKey(category)) {
				addParameterCategory(map, category);
			}
			// The cast holds because addParameterCategory always sets a FlexTable as the panel
			// content.
			FlexTable grid = (FlexTable) map.get(category).getContent();
			util.addParameterToCategory(grid, definition, holder.getValue(definition.getKey()), true, false);
		}
	}

	void addParameterCategory(Map<String, DisclosurePanel> map, String category) {
		// The header text is looked up as "label." plus the category, e.g. "label.a.b".
		DisclosurePanel panel = new DisclosurePanel(language.get("label." + category));
		panel.setAnimationEnabled(true);
		panel.setOpen(true);
		panel.add(new FlexTable());
		map.put(category, panel);
		parameterPanel.add(panel);
	}

	@Override
	public void renderScannedDisc(SimpleFileUI result) {
		fileTreePartPanel.clear();
		// An empty scan result leaves the area blank instead of showing an empty tree; discard is
		// re-enabled either way, ending the lock set by uploadFile.
		if (!result.getChildren().isEmpty()) {
			FileTreeWidget treeWidget = new FileTreeWidget();
			treeWidget.renderScannedDisc(result);
			fileTreePartPanel.add(treeWidget);
		}
		discardButton.setEnabled(true);
	}

	protected boolean isFileSelected() {
		return (fileUpload.getFilename() != null
				&& (fileUpload.getFilename().length() > 0));
	}

	protected void resetFileUpload() {
		uploadForm.reset();
	}

	@Override
	public boolean uploadFile() {
		// Returns true when an upload was started and false when no file is chosen, in which case
		// nothing changes.
		if (isFileSelected()) {
			// Discard stays disabled until the upload fails or renderScannedDisc enables it again.
			discardButton.setEnabled(false);
			// Copy the folder name into folderNameParameter so it is current when the form is
			// sent.
			folderNameParameter.setValue(folderNameInput.getValue());
			uploadForm.submit();
			resetFileUpload();
			isSavedProfile = true;
			return true;
		}
		return false;
	}
}
