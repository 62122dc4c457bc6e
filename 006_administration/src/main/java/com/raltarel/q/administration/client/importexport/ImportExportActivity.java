/*
 * Activity behind the backup screen: it shows the view it was given and turns the view's export
 * request into a server call, reporting the outcome back to that view. setView must be called
 * before onStart, because onStart reads the view without checking it.
 */
package com.raltarel.q.administration.client.importexport;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.rpc.ImportExportRpcAsync;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

public class ImportExportActivity extends CommonActivity implements ImportExportPresenter {
    private ImportExportPresenter.View view;
    private ImportExportRpcAsync rpc;

    public ImportExportActivity(ImportExportRpcAsync rpc) {
        this.rpc = rpc;
    }

    public void setView(ImportExportPresenter.View view) {
        this.view = view;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(view.asWidget());
    }

    @Override
    public void doImport() {

    }

    @Override
    public void doExport() {
        // On failure the view receives a language key rather than display text; ImportExportView
        // looks it up with language.get.
        CommonAsyncCallback<String> callback = new CommonAsyncCallback<String>() {
            public void onError(Throwable caught) {
                view.exportPrepareFailed("error.exportFailed");
            }

            @Override
            public void onSuccess(String path) {
                // The path returned by the server is passed on unchanged; the view places it in a
                // hidden form field to start the download.
                view.exportPrepared(path);
            }
        };
        rpc.doExport(callback);
    }
}
