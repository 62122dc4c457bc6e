/*
 * Lists branch profiles as row widgets and owns one dialog that is shared for creating and
 * editing. The constructor builds the dialog and the row listener before adding the toolbar
 * button, so the button's handler and every row find them already set. The toolbar button opens
 * the dialog with empty fields and a null id, while a row's edit opens it filled from that row.
 * Save builds a BranchProfileRowUI from the dialog fields and hands it to
 * presenter.saveBranchProfile. Row navigation and delete requests go straight to the presenter.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.place.shared.Place;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class BranchProfileListView extends Composite implements
    BranchProfileListPresenter.View {

  interface BranchProfileListViewUiBinder extends
      UiBinder<Widget, BranchProfileListView> {
  }

  private static BranchProfileListViewUiBinder uiBinder = GWT.create(BranchProfileListViewUiBinder.class);
  private BranchProfileListPresenter presenter;
  /**
   * One listener instance is shared by every row widget built in renderList.
   */
  private BranchProfileListRowWidget.Listener widgetPresenter;
  private QLanguage language;
  
  @UiField VerticalPanel branchProfileList;
  @UiField HTMLPanel mainPanel;
  
  private DialogBoxClosable dialog;
  private NameDescriptionWidget dialogContent;

  public BranchProfileListView (BranchProfileListPresenter presenter, QLanguage language) {
    this.presenter = presenter;
    this.language = language;
    initWidget(uiBinder.createAndBindUi(this));
    // An empty header is enough here, because each opening of the dialog sets its title first.
    initDialog("");
    initRowWidgets();
    
    Button createBranchProfileButton = new Button();
    createBranchProfileButton.setText(language.get("label.createOperationProfile"));
    createBranchProfileButton.setStyleDependentName("primary", true);
    createBranchProfileButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick (ClickEvent event) {
        dialog.setTitle("label.createOperationProfile");
        // A null id is what separates a new profile from an edited one when Save copies the id
        // into the row.
        dialogContent.setBranchProfileId(null);
        dialogContent.setName("");
        dialogContent.setDescription("");
        dialog.center();
      }
    });
    
    // Adds the create button to the shared toolbar owned by the root layout presenter, titled with
    // the operation profiles label.
    RootLayoutPresenterFactory.getPresenter().
        createToolbar(language.get("label.operationProfiles"), new Widget[]{createBranchProfileButton});
  }
  
  private void initRowWidgets () {
    widgetPresenter = new BranchProfileListRowWidget.Listener() {

      @Override
      public void onNavigate (Place place) {
        presenter.goTo(place);
      }

      @Override
      public void onDelete (BranchProfileRowUI row) {
        // Only the id is passed; the presenter receives no other row data for deletion.
        presenter.deleteBranchProfile(row.getId());
      }

      @Override
      public void onEdit (BranchProfileRowUI row) {
        dialog.setTitle("label.editOperationProfile");
        // Keeping the row id in the dialog lets Save send it back with the edited name and
        // description.
        dialogContent.setBranchProfileId(row.getId());
        dialogContent.setName(row.getName());
        dialogContent.setDescription(row.getDescription());
        dialog.center();
      }
    };
  }
  
  private void initDialog (String header) {
    dialogContent = new NameDescriptionWidget(language);
    dialog = new DialogBoxClosable(language, header, dialogContent);
    dialog.addOkButton("label.save", new ClickHandler() {
      @Override
      public void onClick (ClickEvent event) {
        // Only id, name and description are copied from the dialog into the new row object.
        BranchProfileRowUI branchProfileRow = new BranchProfileRowUI();
        branchProfileRow.setId(dialogContent.getBranchProfileId());
        branchProfileRow.setName(dialogContent.getName());
        branchProfileRow.setDescription(dialogContent.getDescription());
        presenter.saveBranchProfile(branchProfileRow);
      }
    });
  }

  @Override
  public void renderList (List<BranchProfileRowUI> branchProfiles, boolean servicesInSystem) {
    // Clearing first makes a re-render replace the rows instead of appending to them.
    branchProfileList.clear();
    for (BranchProfileRowUI row : branchProfiles) {
      // the only remaining profile cannot be deleted
      boolean canBeDeleted = (branchProfiles.size() > 1);
      BranchProfileListRowWidget rowWidget = new BranchProfileListRowWidget(row, widgetPresenter, canBeDeleted, language, servicesInSystem);
      branchProfileList.add(rowWidget);
    }
  }

  @Override
  public void showSuccessMessage(String message) {
    RootLayoutPresenterFactory.getPresenter().
        showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
  }

  @Override
  public void showErrorMessage(String message) {
    RootLayoutPresenterFactory.getPresenter().
        showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
  }

  @Override
  public void hideCreateDialog() {
    // The null check guards calls from the presenter made while dialog is unset.
    if (dialog != null) {
      dialog.hide();
    }
  }

  @Override
  public <T> void displayValidationErrors(Set<ConstraintViolation<T>> violations) {
    if (dialog != null) {
      dialog.displayValidationErrors(violations);
    }
  }
  
}
