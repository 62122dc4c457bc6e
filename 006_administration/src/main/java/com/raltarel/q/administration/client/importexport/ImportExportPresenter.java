/*
 * Contract between the backup screen and its activity: the view triggers import and export, and
 * the activity reports export results back through View.
 */
package com.raltarel.q.administration.client.importexport;

import com.google.gwt.user.client.ui.IsWidget;

public interface ImportExportPresenter {
    public interface View extends IsWidget {
        void exportPrepareFailed(String message);

        void exportPrepared(String path);
    }

    public void doImport();

    public void doExport();
};
