/*
 * Drives the template list: it shows its view, fetches all templates over RPC and hands them to
 * the view to render. After a successful delete it fetches the full list again. setView must be
 * called before start, which dereferences the view.
 */
package com.raltarel.q.administration.client.unittemplates;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpcAsync;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class TemplateListActivity extends AbstractActivity implements TemplateListPresenter {

  private View view;
  private UnitTemplateRpcAsync unitTemplateRpc;

  public TemplateListActivity(UnitTemplateRpcAsync unitRpc) {
    super();
    this.unitTemplateRpc = unitRpc;
  }

  public void setView(View view) {
    this.view = view;
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(view.asWidget());
    getUnitTemplates();
  }

  /**
   * Errors and results both go to the view, and each success replaces the whole rendered list.
   */
  private void getUnitTemplates() {
    AsyncCallback<List<UnitTemplateUI>> callback = new CommonAsyncCallback<List<UnitTemplateUI>>() {
      @Override
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(List<UnitTemplateUI> result) {
        view.renderTemplates(result);
      }
    };
    unitTemplateRpc.getTemplates(callback);
  }

  @Override
  public void deleteUnitTemplate(Integer templateId) {
    AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      // The list is fetched again rather than edited locally, so it shows what the server now
      // holds.
      public void onSuccess(Void result) {
        getUnitTemplates();
      }
    };
    unitTemplateRpc.deleteTemplate(templateId, callback);
  }

  @Override
  public void refreshTemplateList() {
    // The view also calls this after an upload completes.
    getUnitTemplates();
  }

}
