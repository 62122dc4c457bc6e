/*
 * Form for creating or editing a role, with a name, a description, one checkbox group per
 * application and a list of the role's users that can be opened. setSelectedRole drives loading.
 * With an id, the presenter fetches the role and renderRole fills the form. Without one, the
 * presenter fetches all applications. The application list kept in a field is the same list the
 * checkbox widgets modify, so Save sends it as the role's permissions with whatever boxes the user
 * ticked. The save and discard buttons are placed in the shared page toolbar, not in this widget's
 * template.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

import java.util.Collections;
import java.util.List;

public class RoleEditView extends Composite implements RoleEditPresenter.View {

  private static RoleEditViewUiBinder uiBinder = GWT.create(RoleEditViewUiBinder.class);

  interface RoleEditViewUiBinder extends UiBinder<Widget, RoleEditView> {}

  private RoleEditPresenter presenter;
  private Integer selectedRoleId;
  private List<SystemApplicationUI> applications;
  private QLanguage language;

  @UiField Label nameLabel;
  @UiField ValidatedTextInput nameInput;
  @UiField Label descriptionLabel;
  @UiField TextArea descriptionInput;
  @UiField Label accessLabel;
  @UiField Label informationLabel;
  @UiField VerticalPanel applicationWidgets;
  @UiField Anchor usersAnchor;
  @UiField ListBox usersBox;

  public RoleEditView(RoleEditPresenter presenter, QLanguage language) {
    this.presenter = presenter;
    this.language = language;

    // The buttons are built before initWidget; their handlers read bound fields only when clicked,
    // by which time binding has finished.
    final Button saveButton = createSaveButton();
    final Button cancelButton = createCancelButton();
    RootLayoutPresenterFactory.getPresenter().createToolbar(
      language.get("label.createRole"), new Widget[] { saveButton, cancelButton });

    initWidget(uiBinder.createAndBindUi(this));

    informationLabel.setText(language.get("label.information"));
    nameLabel.setText(language.get("label.name"));
    descriptionLabel.setText(language.get("label.description"));
    descriptionInput.getElement().setAttribute("maxlength", "255");
    
    usersAnchor.setText(language.get("label.showRoleUsers"));
    usersAnchor.getElement().getStyle().setCursor(Style.Cursor.POINTER);
    
    usersBox.setVisibleItemCount(10);
    usersBox.setWidth("100%");
    // The users list starts hidden; toggleUsers loads it and shows it on demand.
    usersBox.setVisible(false);
  }

  @Override
  public void setSelectedRole(Integer selectedRoleId) {
    this.selectedRoleId = selectedRoleId;
    // Clears the text before the asynchronous load so the previous role's values don't remain
    // meanwhile; the checkbox groups are replaced only when the reply arrives.
    nameInput.setValue("");
    descriptionInput.setText("");
    if (selectedRoleId != null) {
      presenter.getRole(selectedRoleId);
    } else {
      presenter.getApplications();
    }
  }

  @Override
  public void renderRole(RoleUI role) {
    nameInput.setValue(role.getName());
    descriptionInput.setValue(role.getDescription());
    RootLayoutPresenterFactory.getPresenter().updatePageHeader(
      language.get("label.editRole"));
    // A role's permissions use the same application structure as a new role, with the module
    // checked flags taken from the role.
    updatePermissions(role.getPermissions());
  }

  @Override
  public void updatePermissions(List<SystemApplicationUI> applications) {
    this.applications = applications;
    updateApplicationWidgets(false);
    nameInput.setFocus(true);
  }

  private void updateApplicationWidgets(Boolean showPermissions) {
    addApplicationWidgets(showPermissions);
  }

  private void addApplicationWidgets(Boolean showPermissionLevel) {
    applicationWidgets.clear();
    accessLabel.setText(language.get("label.accessModules") + 
      " (" + language.get("label.mandatory") + ")");
    // Sorts the field's list in place, so the permissions sent on save keep this order too.
    Collections.sort(applications);
    for (SystemApplicationUI application : applications) {
      // Each widget gets the application object itself, so its checkbox changes land in the list
      // that Save sends.
      ApplicationWidget applicationWidget = new ApplicationWidget(application, language);
      applicationWidgets.add(applicationWidget);
    }
  }

  @Override
  public void showSuccessMessage(String message) {
    RootLayoutPresenterFactory.getPresenter().showStatusMessage(
      language.get(message), StatusMessageView.Status.SUCCESS);
  }

  @Override
  public void showErrorMessage(String message) {
    RootLayoutPresenterFactory.getPresenter().showStatusMessage(
      language.get(message), StatusMessageView.Status.ERROR);
  }

  private Button createSaveButton() {
    Button saveButton = new Button();
    saveButton.setText(language.get("label.save"));
    saveButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Only an exactly empty name is refused; a name made of spaces passes.
        if (nameInput.getValue().equals("")) {
          showErrorMessage(language.get("role.save.failure.noname"));
        } else {
          RoleUI newRole = new RoleUI();
          // For a new role the id is null; the presenter's success handler then selects the id the
          // server returns.
          newRole.setId(selectedRoleId);
          newRole.setName(nameInput.getValue());
          newRole.setDescription(descriptionInput.getValue());
          newRole.setPermissions(applications);
          presenter.saveRole(newRole);
        }
      }
    });
    return saveButton;
  }

  private Button createCancelButton() {
    Button cancelButton = new Button();
    cancelButton.setText(language.get("label.discardChanges"));
    cancelButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Discarding reloads the stored role, or for a new role clears the form and reloads the
        // applications, so all unsaved edits are dropped.
        if (selectedRoleId != null) {
          presenter.getRole(selectedRoleId);
        } else {
          setSelectedRole(null);
        }
      }
    });
    return cancelButton;
  }

  @UiHandler("usersAnchor")
  public void toggleUsers(ClickEvent event) {
    if (usersBox.isVisible()) {
      usersBox.setVisible(false);
      usersAnchor.setText(language.get("label.showRoleUsers"));
    } else {
      // Users are fetched each time the list is opened; the box shows at once and fills when the
      // reply arrives.
      presenter.getUsers(selectedRoleId);
      usersBox.setVisible(true);
      usersAnchor.setText(language.get("label.hideRoleUsers"));
    }
  }

  @Override
  public void setRoleUsers(List<String> usernames) {
      if (null != usersBox) {
          usersBox.clear();
          // Sorts the caller's list in place in String order, so uppercase names come before
          // lowercase ones.
          Collections.sort(usernames);
          for (String username : usernames) {
              usersBox.addItem(username);
          }
      }
  }
}
