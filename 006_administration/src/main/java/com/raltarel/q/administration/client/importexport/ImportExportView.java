/*
 * Backup screen with two forms. Uploading a .zip file through uploadPanel performs the import, and
 * the server's reply text is then classified into a status message plus an HTML log. Export runs
 * in two steps: the button asks the presenter to prepare an export, and when the presenter returns
 * a path, the view places it in a hidden field and submits downloadPanel. The presenter and the
 * language are fixed in the constructor, and every label text comes from language keys.
 */
package com.raltarel.q.administration.client.importexport;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.XsrfProtectedWidget;
import com.raltarel.qp.common.client.validation.ServletResponseUtil;

public class ImportExportView extends XsrfProtectedWidget implements ImportExportPresenter.View {
    interface ImportExportViewUiBinder extends UiBinder<Widget, ImportExportView> {}

    private static ImportExportViewUiBinder uiBinder = GWT.create(ImportExportViewUiBinder.class);
    private ImportExportPresenter presenter;
    private QLanguage language;

    @UiField
    FormPanel uploadPanel;

    @UiField
    FormPanel downloadPanel;

    @UiField
    Button importButton;

    @UiField
    Button exportButton;

    @UiField
    Label uploadStatusLabel;

    @UiField
    Label downloadStatusLabel;

    @UiField
    Label importLabel;

    @UiField
    Label exportLabel;

    @UiField
    SimplePanel statusLoggingPanel;

    @UiField
    Image exportingImage;

    @UiField
    Hidden pathParameterHidden;

    @UiField
    FileUpload fileUpload;
    
    @UiField
    Hidden xsrfToken;
    
    public ImportExportView(final ImportExportPresenter presenter, final QLanguage language) {
        this.presenter = presenter;
        this.language = language;
        initWidget(uiBinder.createAndBindUi(this));

        importLabel.setText(language.get("label.import"));
        // Stays disabled until the change handler below sees a selected file ending in .zip.
        importButton.setEnabled(false);
        importButton.setText(language.get("label.import"));
        exportLabel.setText(language.get("label.export"));
        exportButton.setText(language.get("label.export"));

        fileUpload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                String filename = fileUpload.getFilename();
                // The check is case-sensitive: "backup.zip" enables the button, while "backup.ZIP"
                // or "backup.tar" leaves it disabled.
                boolean importButtonStatus = isZip(filename);
                importButton.setEnabled(importButtonStatus);
            }
        });
        
        // Fills the xsrfToken hidden field through the inherited helper, once when the view is
        // built.
        populateXsrfField(xsrfToken);

        uploadPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
            public void onSubmit(FormPanel.SubmitEvent event) {
                // Clears the log from any earlier import before the new upload starts, then tells
                // the presenter.
                statusLoggingPanel.clear();
                uploadStatusLabel.setText(language.get("label.uploading"));
                presenter.doImport();
            }
        });

        uploadPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            @Override
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                String result = event.getResults();
                String html = "";
                // The reply is tested in a fixed order: session timeout first, then the exact
                // strings FAILED_INVALID_VERSION and FAILED, and any other text counts as success.
                if (ServletResponseUtil.isSessionTimeout(result)) {
                    uploadStatusLabel.setText(language.get("label.importUploadFailed.timeout"));
                } else 
                if (result.equals("FAILED_INVALID_VERSION")) {
                    uploadStatusLabel.setText(language.get("label.importInvalidVersion"));
                }
                else if (result.equals("FAILED")) {
                    uploadStatusLabel.setText(language.get("label.importUploadFailed"));
                } else {
                    uploadStatusLabel.setText(language.get("label.importUploadCompleted"));
                    // Only on success is the server's reply rendered, as HTML in the log panel;
                    // each failure branch keeps html empty, which clears the panel.
                    html = result;
                }
                statusLoggingPanel.setWidget(new HTML(html));
            }
        });

        RootLayoutPresenterFactory.getPresenter().createToolbar(
            language.get("module.backup"));
    }

    private boolean isZip(String filename) {
        // A null filename yields false, so the import button is disabled.
        return filename != null && filename.endsWith(".zip");
    }

    @UiHandler("importButton")
    public void doImport(ClickEvent event) {
        // Submitting the form fires the submit handler above, which updates the status and calls
        // presenter.doImport.
        uploadPanel.submit();
    }

    @UiHandler("exportButton")
    public void doExport(ClickEvent event) {
        // Hides the button and shows the waiting icon until the presenter calls exportPrepared or
        // exportPrepareFailed.
        exportButton.setVisible(false);
        exportingImage.setResource(GlobalClientBundle.INSTANCE.waitingMsgIcon());
        exportingImage.setVisible(true);
        downloadStatusLabel.setText(language.get("label.exportPreparing"));
        presenter.doExport();
    }

    @Override
    public void exportPrepareFailed(String message) {
        exportingImage.setVisible(false);
        // The message is a language key, such as error.exportFailed from the activity, and is
        // translated here before it is shown.
        downloadStatusLabel.setText(language.get(message));
    }

    @Override
    public void exportPrepared(String path) {
        exportingImage.setVisible(false);
        downloadStatusLabel.setText(language.get("label.exportDone"));
        // The path must be set before submit so that the download form sends it to the server.
        pathParameterHidden.setValue(path);
        downloadPanel.submit();
    }
}
