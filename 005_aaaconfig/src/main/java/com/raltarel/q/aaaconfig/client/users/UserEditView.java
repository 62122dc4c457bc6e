/*
 * Builds and runs the form for creating or editing a user. The constructor binds the UiBinder
 * layout, puts the save and discard buttons on the shared toolbar and wires the click handlers;
 * the presenter then fills the form through showUser, showRoles, showLanguages and
 * updateBranchGroup. showUser stores selectedUser, and showRoles reads it to tick assigned roles
 * into userRoles, which checkbox clicks then keep in step. On save the fields are checked one
 * after another, copied into selectedUser with roles, branches, language and user-data rows, and
 * passed to presenter.updateUser; a failed check shows an error and re-enables the save button.
 * The image dialog posts a multipart form with an XSRF token and updates the picture from the text
 * the server returns.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.aaaconfig.client.users.widget.BranchPanel;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserDataUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.common.gwt.component.QTableCellPanel;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.XsrfProtectedWidget;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

import java.util.ArrayList;
import java.util.List;

public class UserEditView extends XsrfProtectedWidget implements UserEditPresenter.View {

	interface UserEditViewUiBinder extends UiBinder<Widget, UserEditView> {
	}

	private static UserEditViewUiBinder uiBinder = GWT.create(UserEditViewUiBinder.class);

	private QLanguage language;
	private UserEditPresenter presenter;
	/**
	 * The user being edited: set by showUser, replaced by a fresh UserUI in saveUser when still
	 * null, and changed by the image upload and remove handlers.
	 */
	private UserUI selectedUser;
	private List<RoleUI> allRoles;
	/**
	 * Roles ticked in the form: showRoles rebuilds it from the user's roles, checkbox clicks add
	 * or remove entries, and saveUser assigns it to the user.
	 */
	private List<RoleUI> userRoles;

	/**
	 * User panel sections' headers
	 */
	@UiField
	Label loginHeaderLabel;
	@UiField
	Label profileHeaderLabel;
	@UiField
	Label rolesHeaderLabel;
	@UiField
	Label branchesHeaderLabel;

	/**
	 * Login section widgets
	 */
	@UiField
	Label usernameLabel;
	@UiField
	ValidatedTextInput usernameInput;
	@UiField
	Label loginCodeLabel;
	@UiField
	ValidatedTextInput loginCodeInput;
	@UiField
	Button loginCodeAnchor;
	@UiField
	PasswordTextBox passwordInput;
	@UiField
	PasswordTextBox passwordRepeatInput;
	@UiField
	Label passwordLabel;
	@UiField
	Label passwordRepeatLabel;
	@UiField
	Label statusLabel;
	@UiField
	CheckBox accountActive;

	/**
	 * Profile section widgets
	 */
	@UiField
	Label firstNameLabel;
	@UiField
	ValidatedTextInput firstNameInput;
	@UiField
	Label lastNameLabel;
	@UiField
	ValidatedTextInput lastNameInput;
	@UiField
	Label languageLabel;
	@UiField
	QTableCellPanel rolesPanel;
	@UiField
	QTableCellPanel userDataPanel;
	@UiField
	SimplePanel branchesPanel;
	
	@UiField
	Anchor updateImageAnchor;
	@UiField
	Anchor deleteImageAnchor;
	@UiField
	Image userImage;

	@UiField
	ListBox languageList;

	private Button saveButton;

	private DialogBoxClosable imageUploadDialog;
	private BranchPanel branchPanel;

	/**
	 * Eight spaces stand for an existing password. Because it trims to empty, saving without
	 * touching the boxes sets the password to null (see saveUser), not to the spaces.
	 */
	private static final String PASSWORD_MASK = "        ";

	public UserEditView(UserEditPresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;
		branchPanel = new BranchPanel(this, language);
		// The save and cancel buttons are built before initWidget because they go on the toolbar,
		// not into the bound layout.
		saveButton = createSaveButton();
		
		Button cancelButton = createCancelButton();

		RootLayoutPresenterFactory.getPresenter()
				.createToolbar(language.get("label.editUser"), new Widget[] { saveButton, cancelButton });

		initWidget(uiBinder.createAndBindUi(this));
		// Runs only after createAndBindUi, which is what makes userDataPanel and the other bound
		// widgets non-null.
		userDataPanel.getElement().getStyle().setMargin(0, Style.Unit.PX);

		loginCodeAnchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Asks the presenter for a login code for the user that showUser loaded;
				// updateLoginCode writes a code into the input.
				presenter.generatePinCode(selectedUser.getId());
			}
		});

		initFieldNames();
		userImage.setUrl("images/userMock.png");

		// Starts from a blank form. The language list stays empty until showLanguages fills it.
		usernameInput.setValue("");
		firstNameInput.setValue("");
		lastNameInput.setValue("");
		languageList.clear();
		userRoles = new ArrayList<RoleUI>();
		initValidators();
		initPanelHeaders();

		updateImageAnchor.setText(language.get("label.updateUserImage"));
		updateImageAnchor.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		updateImageAnchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				showImageUploadDialog();
			}
		});

		deleteImageAnchor.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		deleteImageAnchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Removing the image only clears the URL on the in-memory user and restores the
				// placeholder; the change is sent with the next save.
				selectedUser.setImageUrl(null);
				userImage.setUrl("images/userMock.png");
				deleteImageAnchor.setText("");
			}
		});
		
		branchesPanel.setWidget(branchPanel);
	}

	private Button createCancelButton() {
		Button cancelButton = new Button();
		cancelButton.setText(language.get("label.discardChanges"));
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Discarding reloads the user by username through the presenter, so the widgets
				// are refilled and unsaved edits are dropped.
				presenter.selectUser(selectedUser.getUsername());
			}
		});
		return cancelButton;
	}

	private Button createSaveButton() {
		Button saveButton = new Button();
		saveButton.setText(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Disabled before validation to block a second click. Each failed check in
				// saveUser re-enables it; the path that calls updateUser leaves it disabled, and
				// enableSaveButton turns it back on.
				UserEditView.this.disableSaveButton();
				saveUser();
			}
		});
		return saveButton;
	}
	
	@Override
	public void disableSaveButton() {
		this.saveButton.setEnabled(false);
	}

	@Override
	public void enableSaveButton() {
		this.saveButton.setEnabled(true);
	}


	@Override
	public void showUser(UserUI user) {
		selectedUser = user;
		// Create mode is chosen when there is no user, no id, or an empty username; a new account
		// starts with the active box ticked.
		if (user == null || user.getId() == null || user.getUsername().length() == 0) {
			RootLayoutPresenterFactory.getPresenter().updatePageHeader(language.get("label.createUser"));
			accountActive.setValue(true);
		} else {
			RootLayoutPresenterFactory.getPresenter().updatePageHeader(language.get("label.editUser"));
			accountActive.setValue(selectedUser.getActive());
			// Id 1 is the user isSuperadmin recognises: name, code and status inputs are locked,
			// and the roles and branch panels are hidden. Password and image stay editable.
			if (user.getId() == 1) {
				disableInput();
			}
		}

		if (selectedUser == null) {
			// No user to load into the form; only the role list is requested.
			presenter.getRoles();
			return;
		}

		usernameInput.setValue(selectedUser.getUsername());
		// The mask is shown only when a password is stored; otherwise the password boxes keep
		// whatever they already hold.
		if (selectedUser.getPassword() != null && !selectedUser.getPassword().isEmpty()) {
			passwordInput.setValue(PASSWORD_MASK);
			passwordRepeatInput.setValue(PASSWORD_MASK);
		}
		if (selectedUser.getPinCode() == null) {
			loginCodeInput.setValue("");
		} else {
			loginCodeInput.setValue(selectedUser.getPinCode());
		}
		firstNameInput.setValue(selectedUser.getFirstName());
		lastNameInput.setValue(selectedUser.getLastName());

		if (selectedUser.getImageUrl() != null) {
			// The image is fetched through the same imageupload endpoint used for uploads, with
			// the stored file name in the filename query parameter.
			userImage.setUrl(GWT.getModuleBaseURL() + "imageupload" + "?filename=" + selectedUser.getImageUrl());
			deleteImageAnchor.setText(language.get("label.removeUserImage"));
		}

		showUserData(selectedUser.getUserData());
		// Roles are requested only after selectedUser is set, because showRoles uses hasRole,
		// which reads it, to decide which boxes to tick.
		presenter.getRoles();
		branchPanel.setBranchGroup(selectedUser.getBranches());
		branchPanel.showUserBranchHierarchy();
		// The language is also selected again in showLanguages, so the right entry is picked
		// whichever of the two runs last.
		setUserLanguageSelection(selectedUser.getLanguage());
	}

	private void disableInput() {
		usernameInput.setEnabled(false);
		firstNameInput.setEnabled(false);
		lastNameInput.setEnabled(false);
		loginCodeInput.setEnabled(false);
		loginCodeAnchor.setEnabled(false);
		accountActive.setEnabled(false);
		rolesPanel.setVisible(false);
		branchPanel.setVisible(false);
	}

	public void showUserData(List<UserDataUI> userDataList) {
		// Each row is built as a translated label in column 0, an editable value in column 1 and a
		// hidden key in column 2; saveUser reads rows back by these column numbers.
		userDataPanel.removeAllRows();

		for (UserDataUI userData : userDataList) {
			ValidatedTextInput userDataTextBox = new ValidatedTextInput(false);
			userDataTextBox.setValue(userData.getValue());
			Hidden key = new Hidden();
			key.setValue(userData.getKey());
			userDataPanel.addRowContent(new Widget[] { new Label(language.get(userData.getKey())), userDataTextBox, key });
			userDataPanel.getCellFormatter().setStyleName(userDataPanel.getRowCount() - 1, 0, "labelcol");
		}
	}

	@Override
	public void showRoles(List<RoleUI> allRoles) {
		this.allRoles = allRoles;
		rolesPanel.removeAllRows();

		userRoles.clear();

		for (RoleUI role : allRoles) {
			CheckBox roleCheckBox = new CheckBox(role.getName());
			boolean roleAssigned = hasRole(role);
			if (roleAssigned) {
				userRoles.add(role);
			}
			roleCheckBox.setValue(roleAssigned);
			// The role id goes into the form value as text so the click handler can find the
			// RoleUI again through getRoleById.
			roleCheckBox.setFormValue(Integer.toString(role.getId()));
			roleCheckBox.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					CheckBox source = ((CheckBox) event.getSource());
					boolean checked = source.getValue();
					Integer selectedRoleId = Integer.parseInt(source.getFormValue());
					RoleUI selectedRole = getRoleById(selectedRoleId);
					if (checked) {
						userRoles.add(selectedRole);
					} else {
						// Unticking removes entries by matching the role name, not the id.
						for (int i = 0; i < userRoles.size(); i++) {
							if (userRoles.get(i).getName().equals(selectedRole.getName())) {
								userRoles.remove(i);
							}
						}
					}
				}
			});
			rolesPanel.addRowContent(new Widget[] { roleCheckBox });
		}
	}

	private boolean hasRole(RoleUI role) {
		boolean hasRole = false;
		if (selectedUser == null) {
			return false;
		}
		// A role counts as assigned when its id equals the id of any role in the selected user's
		// list.
		for (RoleUI userRole : selectedUser.getRoles()) {
			if (userRole.getId().equals(role.getId())) {
				hasRole = true;
				break;
			}
		}

		return hasRole;
	}

	private RoleUI getRoleById(Integer roleId) {
		// When the id is not in allRoles, an empty RoleUI is returned instead of null.
		RoleUI foundRole = new RoleUI();

		for (RoleUI role : allRoles) {
			if (role.getId().equals(roleId)) {
				foundRole = role;
				break;
			}
		}

		return foundRole;
	}

	private void saveUser() {
		if (selectedUser == null) {
			selectedUser = new UserUI();
		}

		// Checks run in this order: username, password match, roles, first name, last name. The
		// first failure shows its message, re-enables saving and stops.
		if (usernameInput.getValue() == null || usernameInput.getValue().length() == 0) {
			showErrorMessage(language.get("user.username.failure"));
			enableSaveButton();
			return;
		}

		// When the two masks are left untouched they are equal, so this check passes for an
		// unchanged password.
		if (!passwordInput.getValue().equals(passwordRepeatInput.getValue())) {
			showErrorMessage(language.get("user.password.match.failure"));
			enableSaveButton();
			return;
		}

		// The superadmin may be saved without roles; any other user needs at least one ticked
		// role.
		if (!isSuperadmin(selectedUser) && (userRoles == null || userRoles.size() == 0)) {
			showErrorMessage(language.get("user.save.error.no.role"));
			enableSaveButton();
			return;
		}

		if (firstNameInput.getValue() == null || firstNameInput.getValue().length() == 0) {
			showErrorMessage(language.get("user.firstname.failure"));
			enableSaveButton();
			return;
		}

		if (lastNameInput.getValue() == null || lastNameInput.getValue().length() == 0) {
			showErrorMessage(language.get("user.lastname.failure"));
			enableSaveButton();
			return;
		}

		selectedUser.setActive(accountActive.getValue());
		// Usernames are stored in lower case, for example "JDoe" becomes "jdoe".
		selectedUser.setUsername(usernameInput.getValue().toLowerCase());
		if (!passwordInput.getValue().trim().isEmpty()) {
			selectedUser.setPassword(passwordInput.getValue());
		} else {
			selectedUser.setPassword(null);
		}
		// The code is copied as typed; initValidators limits the input to digits and at most 10
		// characters.
		selectedUser.setPinCode(loginCodeInput.getValue());
		selectedUser.setFirstName(firstNameInput.getValue());
		selectedUser.setLastName(lastNameInput.getValue());
		selectedUser.setLanguage(getSelectedLanguage());

		selectedUser.setRoles(userRoles);
		selectedUser.setBranches(branchPanel.getBranchGroup());
		
		// This check runs after the fields have been copied, so on failure selectedUser already
		// holds the edits, but nothing is sent to the presenter.
		UserLanguageUI selectedLanguage = getSelectedLanguage();
		if (selectedLanguage == null) {
			showErrorMessage(language.get("user.save.error.no.language"));
			enableSaveButton();
			return;
		}
		
		// Passes for the superadmin or when at least one role is set. Each user-data row is then
		// merged into the user's data before the update request.
		if ((selectedUser.getId() != null && selectedUser.getId() == 1) || (selectedUser.getRoles().size() != 0)) {
			for (int i = 0; i < userDataPanel.getRowCount(); i++) {
				// Column 2 holds the hidden key and column 1 the value input, as laid out by
				// showUserData.
				Hidden dataLabel = (Hidden) userDataPanel.getWidget(i, 2);
				String rowKey = dataLabel.getValue();
				ValidatedTextInput dataValue = (ValidatedTextInput) userDataPanel.getWidget(i, 1);
				String rowValue = dataValue.getValue();
				updateUserData(selectedUser.getUserData(), rowKey, rowValue);
			}
			presenter.updateUser(selectedUser);
		} else {
			showErrorMessage(language.get("user.save.error.no.role"));
			enableSaveButton();
		}
	}

	private Boolean isSuperadmin(UserUI user) {
		return (user.getId() != null && user.getId() == 1);
	}

	/**
	 * Works as update-or-insert by key: an entry with a matching key gets the new value, and a key
	 * not in the list is added as a new entry.
	 */
	private void updateUserData(List<UserDataUI> userDataList, String rowKey, String rowValue) {
		Boolean found = false;

		for (UserDataUI userData : userDataList) {
			if (userData.getKey().equals(rowKey)) {
				userData.setValue(rowValue);
				found = true;
				break;
			}
		}

		if (!found) {
			UserDataUI newUserData = new UserDataUI();
			newUserData.setKey(rowKey);
			newUserData.setValue(rowValue);
			userDataList.add(newUserData);
		}
	}

	/**
	 * Returns null when nothing is selected or when the selected value is not a base-10 integer;
	 * the parse error is only logged.
	 */
	private UserLanguageUI getSelectedLanguage() {
		UserLanguageUI language = null;
		if (languageList.getSelectedIndex() != -1) {
			String languageId = languageList.getValue(languageList.getSelectedIndex());
			try {
				language = new UserLanguageUI(Integer.parseInt(languageId, 10));
			} catch (NumberFormatException formatError) {
				GWT.log("ERROR: User language selection id is not a number");
			}
		}
		return language;
	}

	private void setUserLanguageSelection(UserLanguageUI language) {
		if (language == null || language.getId() == null) {
			return;
		}
		// The loop does not stop at a match, so if several items have the same id, the last one
		// ends up selected. Items with a non-numeric value are logged and skipped.
		for (int index = 0; index < languageList.getItemCount(); index++) {
			String itemValue = languageList.getValue(index);
			try {
				if (language.getId().equals(Integer.parseInt(itemValue, 10))) {
					languageList.setSelectedIndex(index);
				}
			} catch (NumberFormatException formatError) {
				GWT.log("ERROR: There's a language item in the languages list with an invalid id. Ignoring");
			}
		}
	}

	public void getGroupingUnit(String branchGroupName) {
		presenter.updateGroupingUnit(branchGroupName);
	}

	@Override
	public void updateBranchGroup(UserBranchGroupUI branchGroup) {
		branchPanel.updateBranchGroup(branchGroup);
	}

	@Override
	public void showLanguages(List<UserLanguageUI> languages) {
		languageList.clear();
		Boolean isDefault = false;
		for (UserLanguageUI languageUi : languages) {
			// The language with id 1 is listed by description alone; the others show locale and
			// description, for example "en" and "English" give "en - English".
			if (languageUi.getId() == 1){
				languageList.addItem(languageUi.getLanguageDescription(), languageUi.getId().toString());
				isDefault = true;
				continue;
			}

			languageList.addItem(languageUi.getLocaleCode() + " - " + languageUi.getLanguageDescription(), languageUi.getId().toString());
		}
		// Reapplies the user's language, because showUser may have run before the list had any
		// items.
		if (selectedUser != null) {
			setUserLanguageSelection(selectedUser.getLanguage());
		}
		
		// With exactly two languages, one of them id 1, the list is disabled so the selection
		// cannot be changed.
		if (languages.size() == 2 && isDefault){
			languageList.setEnabled(false);
		}
	}

	@Override
	public void updateLoginCode(String loginCode) {
		loginCodeInput.setValue(loginCode);
	}

	@Override
	public void showSuccessMessage(String message) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(String message) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
	}

	public void showWarningMessage(String message) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.WARNING);
	}

	@Override
	public void displayQGwtException(QGwtException qe) {
		// Only this message key produces output: the first parameter is translated as a field name
		// and put into the error text. Any other exception shows nothing here.
		if (qe.getMessage().equals("user.userdata.validation.failure")) {
			String fieldname = language.get(qe.getParameters().get(0));
			RootLayoutPresenterFactory.getPresenter().showStatusMessage(
					language.get("user.userdata.validation.failure", fieldname), StatusMessageView.Status.ERROR);
		}
	}

	private void initValidators() {
		usernameInput.setValidator(presenter.getUserNameValidator());
		// The login code accepts digit keys only, up to 10 characters.
		loginCodeInput.setAllowedKeys("^([0-9])+$");
		loginCodeInput.setMaxLength(10);
		// First and last name inputs are checked against the validation annotations on the
		// matching UserUI fields, with messages from the language.
		firstNameInput.setAnnotationValidator(UserUI.class, "firstName", language);
		lastNameInput.setAnnotationValidator(UserUI.class, "lastName", language);
	}
	
	/**
	 * Set the label text of all fields and labels. Saves to translate all
	 * labels.
	 */
	private void initFieldNames() {

		usernameLabel.setText(language.get("label.username"));
		passwordLabel.setText(language.get("label.password"));
		passwordRepeatLabel.setText(language.get("label.repeatPassword"));
		loginCodeLabel.setText(language.get("label.userCode"));
		loginCodeAnchor.setText(language.get("label.generateLoginCode"));
		statusLabel.setText(language.get("label.accountStatus"));
		firstNameLabel.setText(language.get("label.firstName"));
		lastNameLabel.setText(language.get("label.lastName"));
		languageLabel.setText(language.get("label.Language"));
		accountActive.setText(language.get("label.active"));
	}

	private void initPanelHeaders() {
		loginHeaderLabel.setText(language.get("label.login"));
		profileHeaderLabel.setText(language.get("label.profile"));
		// The roles and branches headers get a translated "mandatory" suffix, matching the role
		// check in saveUser.
		rolesHeaderLabel.setText(language.get("module.role") + " (" + language.get("label.mandatory") + ")");
		branchesHeaderLabel.setText(language.get("label.branches") + " (" + language.get("label.mandatory") + ")");

	}

	private void showImageUploadDialog() {
		final FormPanel form = createImageDialogContent();
		// A new dialog is built on each click. It is kept in the field so the submit-complete
		// handler can hide it.
		imageUploadDialog = new DialogBoxClosable(language, "label.updateUserImage", form);
		imageUploadDialog.addOkButton(language.get("label.upload"), new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				form.submit();
			}
		});
		imageUploadDialog.showRelativeTo(firstNameLabel);
	}

	private FormPanel createImageDialogContent() {
		final FormPanel form = new FormPanel();
		// The form is posted as multipart to the module base URL plus "imageupload", with the file
		// field named "upload" and a hidden xsrfToken field that populateXsrfField fills.
		form.setAction(GWT.getModuleBaseURL() + "imageupload");
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setMethod(FormPanel.METHOD_POST);
		FlowPanel panel = new FlowPanel();
		form.setWidget(panel);
		FileUpload fu = new FileUpload();
		fu.setName("upload");
		panel.add(fu);
		Hidden xsrfToken = new Hidden("xsrfToken");
		panel.add(xsrfToken);
		populateXsrfField(xsrfToken);

		// Add an event handler to the form.
		form.addSubmitHandler(new FormPanel.SubmitHandler() {
			public void onSubmit(FormPanel.SubmitEvent event) {
			}
		});
		form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				// The dialog is hidden and released whatever the outcome of the upload.
				imageUploadDialog.hide();
				imageUploadDialog = null;
				String result = event.getResults();
				// A reply that starts with "error" carries an error code. Any other reply is the
				// stored file name, which is trimmed and kept as the user's image URL and is saved
				// with the next save.
				if (result.startsWith("error")) {
					displayImageUploadError(result);
				} else {
					String serverFile = result;
					UserEditView.this.selectedUser.setImageUrl(serverFile.trim());
					UserEditView.this.userImage.setUrl(GWT.getModuleBaseURL() + "imageupload" + "?filename="
							+ UserEditView.this.selectedUser.getImageUrl());
					UserEditView.this.deleteImageAnchor.setText("Remove image");
				}
			}
		});

		return form;
	}

	private void displayImageUploadError(String result) {
		// Substrings of the reply pick the message: for example "error imageUploadFailed size"
		// shows error.imageUploadFailed.size, and "selected" gives a warning instead of an error.
		// A reply that matches neither branch shows nothing.
		if (result.contains("imageUploadFailed")) {
			if (result.contains("size")) {
				showErrorMessage("error.imageUploadFailed.size");
			} else {
				showErrorMessage("error.imageUploadFailed");
			}
		} else if (result.contains("imageSaveFailed")) {
			if (result.contains("type")) {
				showErrorMessage("error.imageSaveFailed.type");
			} else if (result.contains("selected")) {
				showWarningMessage("error.imageSaveFailed.selected");
			} else {
				showErrorMessage("error.imageSaveFailed");
			}
		}
	}

}
