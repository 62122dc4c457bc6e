/*
 * Builds the profile screen from a UiBinder template and embeds the service-group and work-profile
 * views that the caller supplies. Headline texts come from language keys. The save and discard
 * buttons go into the shared root-layout toolbar rather than into this widget. Every message
 * method treats its argument as a language key and shows the translated text in the root layout's
 * status area.
 */
package com.raltarel.q.system.client.cfmprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.cfmprofile.servicegroup.ServiceGroupPresenter;
import com.raltarel.q.system.client.cfmprofile.workprofile.WorkProfilePresenter;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

public class CfmProfileView extends Composite implements CfmProfilePresenter.View {
    interface CfmProfileViewUiBinder extends UiBinder<Widget, CfmProfileView> {
    }

    private static CfmProfileViewUiBinder uiBinder = GWT.create(CfmProfileViewUiBinder.class);

    private QLanguage language;

    @UiField
    Label servicesHeadlineLabel;
    @UiField
    Label segmentationsHeadlineLabel;
    @UiField
    Label workProfilesHeadlineLabel;
    /**
     * Provided fields are not created by the binder, so they must be assigned before
     * createAndBindUi runs.
     */
    @UiField(provided = true)
    ServiceGroupPresenter.View serviceGroupView;
    @UiField(provided = true)
    WorkProfilePresenter.View workProfileView;

    public CfmProfileView(final CfmProfilePresenter presenter, QLanguage language, ServiceGroupPresenter.View serviceGroupView,
            WorkProfilePresenter.View workProfileView) {
        this.language = language;
        this.serviceGroupView = serviceGroupView;
        this.workProfileView = workProfileView;

        // Must follow the two assignments above, because binding inserts the provided views into
        // the template.
        initWidget(uiBinder.createAndBindUi(this));
        servicesHeadlineLabel.setText(language.get("module.service"));
        segmentationsHeadlineLabel.setText(language.get("label.segmentations"));
        workProfilesHeadlineLabel.setText(language.get("label.workProfiles"));

        setUpToolbar(presenter);
    }

    private void setUpToolbar(final CfmProfilePresenter presenter) {

        // Each button only forwards its click to the presenter; the activity does the loading and
        // saving.
        Button saveButton = new Button(language.get("label.save"));
        saveButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                presenter.saveQueuingProfile();
            }
        });

        Button cancelButton = new Button(language.get("label.discardChanges"));
        cancelButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                presenter.discardChanges();
            }
        });

        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.queuingProfile"), saveButton, cancelButton);
    }

    @Override
    public void showSuccessMessage(String message) {
        // The message is a key, for example "label.queuingProfileSaved", which is looked up in the
        // language before display.
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
    }

    @Override
    public void showErrorMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);

    }

    @Override
    public void showDialogErrorMessage(String message) {
        // Shows the same error status as showErrorMessage.
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
    }
}
