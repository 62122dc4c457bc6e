/*
 * Shows license information in three parts: a sortable name and value table, a list of licensed
 * component names, and an activation widget chosen by license state. updateLicenseInformation is
 * the entry point. It moves components without a value into licensedComponents and puts four
 * summary rows at the top. updateView then adds a state row above them, reloads the table and
 * replaces the activation widget. The component list of the supplied object is changed in place.
 * Messages are looked up as language keys and shown in the root layout status area. blockInput and
 * allowInput act on the last chosen activation widget, so an update must come first.
 */
package com.raltarel.q.administration.client.license;

import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.google.gwt.view.client.SelectionModel;
import com.raltarel.q.administration.client.license.statewidgets.FileActivated;
import com.raltarel.q.administration.client.license.statewidgets.FileAwaiting;
import com.raltarel.q.administration.client.license.statewidgets.InternetActivated;
import com.raltarel.q.administration.client.license.statewidgets.Unactivated;
import com.raltarel.q.administration.shared.domain.LicenseComponentUI;
import com.raltarel.q.administration.shared.domain.LicenseInformationUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LicenseView extends Composite implements LicensePresenter.View {

    private static LicenseViewUiBinder uiBinder = GWT.create(LicenseViewUiBinder.class);

    private LicensePresenter presenter;

    private LicenseInformationUI currentLicenseInfo;

    /**
     * The widget placed in activationWidget by the latest updateActivationPanel; it stays null
     * before the first update.
     */
    private HasEnabled currentActivationWidget;

    @UiField
    SimplePanel activationWidget;

    @UiField
    Label licenseInfoLabel;

    @UiField
    Label licenseComponentsLabel;

    @UiField
    FlowPanel componentsWrapper;

    /**
     * With provided = true the binder uses the table built in initComponentsTable, so that table
     * must exist before createAndBindUi runs.
     */
    @UiField(provided = true)
    CellTable<LicenseComponentUI> licenseInfoTable;

    private QLanguage language;

    private String downloadfile;

    private ListDataProvider<LicenseComponentUI> dataProvider;

    private SelectionModel<LicenseComponentUI> selectionModel;

    /**
     * Components whose value is null or empty, rebuilt on each update and shown by name only,
     * outside the table.
     */
    private List<LicenseComponentUI> licensedComponents;

    public LicenseView(LicensePresenter presenter, QLanguage language) {
        this.presenter = presenter;
        this.language = language;
        // The table and its columns are built before binding because the table field is provided.
        // The labels are set after binding because the bound labels only exist then.
        ListHandler<LicenseComponentUI> listHandler = initComponentsTable();
        initColumns(listHandler);
        initWidget(uiBinder.createAndBindUi(this));
        licenseInfoLabel.setText(language.get("label.licenseInfo"));
        licenseComponentsLabel.setText(language.get("label.LicensedComponents"));
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.license"));
    }

    /**
     * The list handler sorts the same list the data provider displays when a column header is
     * clicked. Tab index -1 keeps the table out of keyboard tab order. The NoSelectionModel
     * prevents rows from being selected.
     */
    private ListHandler<LicenseComponentUI> initComponentsTable() {
        licenseInfoTable = new CellTable<LicenseComponentUI>();
        dataProvider = new ListDataProvider<LicenseComponentUI>();
        dataProvider.setList(new ArrayList<LicenseComponentUI>());
        dataProvider.addDataDisplay(licenseInfoTable);
        ListHandler<LicenseComponentUI> listHandler = new ListHandler<>(dataProvider.getList());
        licenseInfoTable.addColumnSortHandler(listHandler);
        licenseInfoTable.setTabIndex(-1);
        licenseInfoTable.setSelectionModel(new NoSelectionModel<LicenseComponentUI>());
        selectionModel = new NoSelectionModel<>();
        licenseInfoTable.setSelectionModel(selectionModel);
        return listHandler;
    }

    private void initColumns(ListHandler<LicenseComponentUI> listHandler) {
        createColumnName(listHandler);
        createColumnValue(listHandler);
    }

    private void createColumnName(ListHandler<LicenseComponentUI> listHandler) {
        Column<LicenseComponentUI, String> nameColumn = new Column<LicenseComponentUI, String>(new TextCell()) {

            @Override
            public String getValue(LicenseComponentUI info) {
                return info.getName();
            }
        };
        licenseInfoTable.addColumn(nameColumn);
        nameColumn.setSortable(true);
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        listHandler.setComparator(nameColumn, new Comparator<LicenseComponentUI>() {

            @Override
            public int compare(LicenseComponentUI component1, LicenseComponentUI component2) {
                return component1.getName().compareTo(component2.getName());
            }
        });
    }

    private void createColumnValue(ListHandler<LicenseComponentUI> listHandler) {
        Column<LicenseComponentUI, String> valueColumn = new Column<LicenseComponentUI, String>(new TextCell()) {

            @Override
            public String getValue(LicenseComponentUI info) {
                // A null or empty value is shown as an empty cell.
                if (info.getValue() != null && info.getValue().length() > 0) {
                    return info.getValue();
                } else {
                    return "";
                }
            }
        };
        licenseInfoTable.addColumn(valueColumn);
        valueColumn.setSortable(true);
        // Values are compared as strings, so "10" sorts before "9".
        listHandler.setComparator(valueColumn, new Comparator<LicenseComponentUI>() {

            @Override
            public int compare(LicenseComponentUI component1, LicenseComponentUI component2) {
                return component1.getValue().compareTo(component2.getValue());
            }
        });
    }

    private void updateView() {
        updateLicenseInfoPanel();
        updateActivationPanel();
    }

    /**
     * The state row goes to index 0, above the four summary rows added by
     * updateLicenseInformation. For example, NONE adds a "label.licenseState" row whose value is
     * the "label.noValidLicense" text. Any other state adds no row.
     */
    private void updateLicenseInfoPanel() {
        dataProvider.getList().clear();
        if (currentLicenseInfo.getComponents() == null) {
            currentLicenseInfo.setComponents(new ArrayList<LicenseComponentUI>());
        }
        switch (currentLicenseInfo.getLicenseState()) {
        case AWAITING:
            currentLicenseInfo.getComponents().add(
                    0,
                    new LicenseComponentUI(language.get("label.licenseState"), language
                            .get("label.waitingForActivationFile")));
            break;
        case NONE:
            currentLicenseInfo.getComponents().add(
                    0,
                    new LicenseComponentUI(language.get("label.licenseState"), language
                            .get("label.noValidLicense")));
            break;
        case SINGLE:
            currentLicenseInfo.getComponents().add(
                    0,
                    new LicenseComponentUI(language.get("label.licenseState"), language
                            .get("label.activeLicense")));
            break;
        }
        dataProvider.getList().addAll(currentLicenseInfo.getComponents());
        // Each name is HTML-escaped and wrapped in a 170px inline block, so names line up in
        // columns. If nothing is added, the string stays empty and a "no components" label is
        // shown instead.
        String componentsLabels = "";
        for (LicenseComponentUI component : licensedComponents) {
            componentsLabels += "<div style=\"display:inline-block; width:170px\">"
                    + SafeHtmlUtils.htmlEscape(component.getName()) + "</div>";
        }
        componentsWrapper.clear();
        if (componentsLabels.equals("")) {
            componentsWrapper.add(new Label(language.get("label.noComponentsLicensed")));
        } else {
            componentsWrapper.add(new HTML(componentsLabels));
        }
        // Setting the page size to the row count shows every row on one page instead of the
        // CellTable default of 15.
        licenseInfoTable.setPageSize(currentLicenseInfo.getComponents().size());
        dataProvider.refresh();
    }

    /**
     * AWAITING shows FileAwaiting and NONE shows Unactivated. SINGLE shows InternetActivated when
     * the license was activated online and FileActivated otherwise. Each update builds a new
     * widget with the language and presenter, and that widget becomes the target of blockInput and
     * allowInput.
     */
    private void updateActivationPanel() {
        switch (currentLicenseInfo.getLicenseState()) {
        case AWAITING:
            downloadfile = null;
            FileAwaiting fileAwaiting = new FileAwaiting(language, presenter);
            currentActivationWidget = fileAwaiting;
            activationWidget.setWidget(fileAwaiting);
            break;
        case NONE:
            Unactivated unactivated = new Unactivated(language, presenter);
            currentActivationWidget = unactivated;
            activationWidget.setWidget(unactivated);
            break;
        case SINGLE:
            if (currentLicenseInfo.isOnlineActivated()) {
                InternetActivated internetActivated = new InternetActivated(language, presenter);
                currentActivationWidget = internetActivated;
                activationWidget.setWidget(internetActivated);
            } else {
                FileActivated fileActivated = new FileActivated(language, presenter);
                currentActivationWidget = fileActivated;
                activationWidget.setWidget(fileActivated);
            }
            break;
        }
    }

    @Override
    public void showSuccessMessage(String message) {
        // The message is looked up as a language key before display, so callers pass keys such as
        // "label.licenseActivated".
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message),
                StatusMessageView.Status.SUCCESS);
    }

    @Override
    public void showErrorMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message),
                StatusMessageView.Status.ERROR);
    }

    @Override
    public void showInfoMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message),
                StatusMessageView.Status.INFO);
    }

    @Override
    public void updateLicenseInformation(LicenseInformationUI info) {
        this.currentLicenseInfo = info;
        licensedComponents = new ArrayList<>();
        if (currentLicenseInfo.getComponents() != null) {
            // Components without a value are listed separately as licensed components
            for (int i = 0; i < currentLicenseInfo.getComponents().size(); i++) {
                String value = currentLicenseInfo.getComponents().get(i).getValue();
                if (value == null || value.isEmpty()) {
                    licensedComponents.add(currentLicenseInfo.getComponents().get(i));
                    currentLicenseInfo.getComponents().remove(i--);
                }
            }
            // A null expiry date shows the "label.noExpiryDate" text; otherwise the date is shown
            // in the long date format of the current locale.
            String expiryDate = currentLicenseInfo.getExpiryDate() == null ? language
                    .get("label.noExpiryDate") : DateTimeFormat.getLongDateFormat().format(
                    currentLicenseInfo.getExpiryDate());
            // Four summary rows go in at indices 0 to 3 in this order: product with maximum
            // version, expiry date, license key, licensed customer. When the component list is
            // null none of them is added, and updateLicenseInfoPanel starts from a new empty list.
            currentLicenseInfo.getComponents().add(
                    0,
                    new LicenseComponentUI(language.get("label.licensedProduct"), currentLicenseInfo
                            .getLicensedProduct() + " " + currentLicenseInfo.getMaxVersion()));
            currentLicenseInfo.getComponents().add(1,
                    new LicenseComponentUI(language.get("label.expiryDate"), expiryDate));
            currentLicenseInfo.getComponents().add(2,
                    new LicenseComponentUI(language.get("label.licenseKey"), currentLicenseInfo.getSerial()));
            currentLicenseInfo.getComponents().add(
                    3,
                    new LicenseComponentUI(language.get("label.licensedCustomer"), currentLicenseInfo
                            .getLicensedCustomer()));
        }
        updateView();
        dataProvider.refresh();

    }

    @Override
    public void blockInput() {
        // Disables whichever activation widget updateActivationPanel chose last, through its
        // HasEnabled interface.
        currentActivationWidget.setEnabled(false);
    }

    @Override
    public void allowInput() {
        currentActivationWidget.setEnabled(true);
    }

    interface LicenseViewUiBinder extends UiBinder<Widget, LicenseView> {}

}
