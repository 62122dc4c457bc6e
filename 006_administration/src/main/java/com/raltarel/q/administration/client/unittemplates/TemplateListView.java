/*
 * Lists unit templates as TemplateItemWidget rows and uploads new ones through a form panel. One
 * shared listener turns row events into presenter calls. A finished upload asks the presenter to
 * reload, and the reloaded list comes back through renderTemplates.
 */
package com.raltarel.q.administration.client.unittemplates;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.List;

public class TemplateListView extends Composite implements TemplateListPresenter.View {
  private static TemplateListViewUiBinder uiBinder = GWT.create(TemplateListViewUiBinder.class);

  interface TemplateListViewUiBinder extends UiBinder<Widget, TemplateListView> {}

  private TemplateListPresenter presenter;
  /**
   * Created once in the constructor and given to every row, so all rows report to the same
   * presenter.
   */
  private TemplateItemWidget.Listener templateItemListener;
  @UiField
  VerticalPanel templateListPanel;
  @UiField
  FormPanel uploadPanel;
  @UiField
  Button uploadButton;
  @UiField
  Label statusLabel;

  private QLanguage language;

  /**
   * Constructor.
   */
  public TemplateListView(final TemplateListPresenter presenter, QLanguage language) {
    this.presenter = presenter;
    this.language = language;
    initWidget(uiBinder.createAndBindUi(this));
    
    // Status text is set when the form submits and again when the response arrives; the file is
    // sent by the form itself, not by RPC.
    uploadPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
      @Override
      public void onSubmit(FormPanel.SubmitEvent event) {
        statusLabel.setText("Uploading...");
      }
    });
    
    uploadPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {      
      @Override
      public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
        statusLabel.setText("Upload completed.");
        // The list is reloaded on every completion, whatever the response body holds.
        presenter.refreshTemplateList();
      }
    });
    
    templateItemListener = new TemplateItemWidget.Listener() {
      @Override
      public void reloadUnitTemplates() {
        presenter.refreshTemplateList();
      }
      
      @Override
      public void delete(UnitTemplateUI template) {
        // Reached from the row's confirm popup; the browser dialog must also be accepted before
        // the presenter deletes the template by id.
        boolean toDelete = Window.confirm("Delete "+template.getName()+"?");
        if (toDelete) {
          presenter.deleteUnitTemplate(template.getId());
        }
      }

      @Override
      public void createFromTemplate(UnitTemplateUI template) {
      }
    };
  }

  @UiHandler(value="uploadButton")
  public void upload(ClickEvent event) {
    // Submitting fires the submit handler above, then the submit-complete handler once the
    // response arrives.
    uploadPanel.submit();
  }

  @Override
  public void renderTemplates(List<UnitTemplateUI> templates) {
    // Cleared first so that repeated renders replace the rows instead of adding to them; an empty
    // list leaves the panel empty.
    templateListPanel.clear();
    for (UnitTemplateUI template : templates) {
      TemplateItemWidget templateItem = new TemplateItemWidget(template, templateItemListener, language);
      templateListPanel.add(templateItem);
    }
  }

  @Override
  public void displayErrorMessage(Throwable x) {
  }
}
