/*
 * Shows the roles in a sortable, paged cell table fed by one ListDataProvider, with a create
 * button and a search box placed in the shared toolbar. The presenter pushes rows in through
 * updateRoleList, which replaces them and empties the search box, or through filterRoleList, which
 * keeps roles whose name, description or module text contains the search text. A click on a row
 * opens that role, except in the delete column, where a confirmation popup calls deleteRole only
 * when confirmed.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.LocalizedPager;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RoleListView extends Composite implements RoleListPresenter.View{

    private static RoleListViewUiBinder uiBinder = (RoleListViewUiBinder) GWT.create(RoleListViewUiBinder.class);

    /**
     * With provided = true, UiBinder uses the instance the constructor assigns instead of creating
     * one, so it must be set before initWidget.
     */
    @UiField
    (provided = true)
    CellTable<RoleUI> roleCellTable;

    @UiField
    (provided = true)
    LocalizedPager pager;



    private RoleListPresenter presenter;
    private QLanguage language;
    /**
     * Its list is shared by the table, the pager and the sort handler; the update methods clear
     * and refill it in place rather than replacing it, so all three keep seeing the same rows.
     */
    private ListDataProvider<RoleUI> dataProvider = new ListDataProvider<RoleUI>();
    /**
     * Built here rather than in the template, then placed in the toolbar next to the create
     * button.
     */
    private TextBox searchBox = new TextBox();

    interface RoleListViewUiBinder extends UiBinder<Widget, RoleListView> {}

    public RoleListView(final RoleListPresenter presenter, QLanguage language) {
        this.presenter = presenter;
        this.language = language;

        searchBox.setStyleName("searchbox");
        searchBox.addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                // The list is filtered on the client side by the search text
                presenter.getLocalRoles();
            }
        });

        roleCellTable = new CellTable<RoleUI>();
        // Registering the table makes later edits to dataProvider.getList() redraw it.
        dataProvider.addDataDisplay(roleCellTable);

        // The handler sorts this same list in place when a sortable header is clicked, which is
        // why the list is never swapped for another.
        ColumnSortEvent.ListHandler<RoleUI> listHandler = new ColumnSortEvent.ListHandler<RoleUI>(dataProvider.getList());
        initializeRoleCellTableColumns(listHandler);

        roleCellTable.addColumnSortHandler(listHandler);

        roleCellTable.addCellPreviewHandler(new CellPreviewEvent.Handler<RoleUI>() {
            @Override
            public void onCellPreview(CellPreviewEvent<RoleUI> event) {
                // Preview events arrive for every browser event on a cell, such as mouse moves and
                // keys, so only clicks act.
                if ("click".equals(event.getNativeEvent().getType())) {
                    RoleUI role = dataProvider.getList().get(event.getIndex());
                    if(role != null) {
                        final Integer roleId = role.getId();
                        // Column 3 is the delete column, the fourth one added after name,
                        // description and modules; adding or reordering columns must keep this
                        // index in step.
                        if(event.getColumn() != 3)
                            presenter.showSelectedRole(roleId);
                        else {
                            // Deletion waits for confirmation: the presenter is called only when
                            // the popup invokes doDelete.
                            ConfirmCallback callback = new ConfirmCallback() {
                                @Override
                                public void doDelete() {
                                    presenter.deleteRole(roleId);
                                }
                            };
                            // The clicked element anchors the popup, and the role name fills the
                            // localized confirmation label.
                            Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
                            String deleteText = language.get("label.deleteRole", role.getName());
                            new ConfirmDeletePopup(cellElement, callback, roleId, deleteText, language);
                        }
                    }
                }
            }
        });

        SimplePager.Resources pagerResources =
                GWT.create(SimplePager.Resources.class);
        pager = new LocalizedPager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
        pager.setLanguage(language);
        pager.setDisplay(roleCellTable);

        Button createRoleButton = new Button();
        createRoleButton.setText(language.get("label.newRole"));
        createRoleButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                presenter.goToRoleView();
            }
        });
        // The button and search box live in the root layout's toolbar rather than in this widget's
        // template; focus is set once the box has been placed.
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.role"), createRoleButton, searchBox);
        searchBox.setFocus(true);

        // Must come last, because the provided fields roleCellTable and pager have to exist before
        // the template binds them.
        initWidget(uiBinder.createAndBindUi(this));
    }

    private void initializeRoleCellTableColumns(ColumnSortEvent.ListHandler<RoleUI> listHandler) {
        Column<RoleUI, String> nameColumn = new Column<RoleUI, String>(new TextCell()) {
            @Override
            public String getValue(RoleUI roleUI) {
                return roleUI.getName();
            }
        };
        roleCellTable.addColumn(nameColumn, language.get("label.name"));
        nameColumn.setSortable(true);
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower codes.
        listHandler.setComparator(nameColumn,
                new Comparator<RoleUI>() {
                    public int compare(RoleUI role1, RoleUI role2) {
                        return role1.getName().compareTo(role2.getName());
                    }
                });
        nameColumn.setFieldUpdater(new FieldUpdater<RoleUI, String>() {

            @Override
            public void update(int index, RoleUI roleUI, String value) {
                presenter.showSelectedRole(roleUI.getId());
            }
        });

        Column<RoleUI, String> descriptionColumn = new Column<RoleUI, String>(new TextCell()) {
            @Override
            public String getValue(RoleUI roleUI) {
                return roleUI.getDescription();
            }
        };
        roleCellTable.addColumn(descriptionColumn, language.get("label.description"));

        // Access modules come as one string with <br> between entries, and this cell shows them as
        // separate lines.
        Column<RoleUI, String> modulesColumn = new Column<RoleUI, String>(new MultipleLineTextCell()) {
            @Override
            public String getValue(RoleUI roleUI) {
                return  roleUI.getAccessModules(language);
            }
        };
        roleCellTable.addColumn(modulesColumn, language.get("label.accessModules"));

        Column<RoleUI, ImageResource> deleteColumn = new Column<RoleUI, ImageResource>(new ImageResourceCell()) {
            @Override
            public ImageResource getValue(RoleUI object) {
                // Every row shows the same icon; the click itself is handled by the cell preview
                // handler through the column index.
                return GlobalClientBundle.INSTANCE.deleteUp();
            }
        };

        roleCellTable.addColumn(deleteColumn, language.get("label.delete"));
        roleCellTable.setColumnWidth(deleteColumn, 30, Style.Unit.PX);
    }

    @Override
    public void updateRoleList(List<RoleUI> roles) {
        dataProvider.getList().clear();
        // Emptying the search text keeps the box in step with the full, unfiltered list now shown.
        searchBox.setValue("");
        dataProvider.getList().addAll(roles);
    }

    @Override
    public void showSuccessMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
    }

    @Override
    public void showErrorMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
    }

    @Override
    public void filterRoleList(List<RoleUI> roles) {
        List<RoleUI> matches = new ArrayList<RoleUI>();
        // Matching is case-insensitive and by substring, so an empty search keeps every role, and
        // "adm" keeps a role named "Admin".
        String searchtext = searchBox.getValue().toLowerCase();
        for (RoleUI role : roles) {
            if (role.getName().toLowerCase().contains(searchtext) ||
                role.getDescription().toLowerCase().contains(searchtext) ||
                filterModule(searchtext,role.getAccessModules(language))) {
                matches.add(role);
            }
        }
        dataProvider.getList().clear();
        dataProvider.getList().addAll(matches);
    }

    private Boolean filterModule(String searchtext, String modules){
        // Each <br>-separated entry is checked alone, so a match can't span the separator or hit
        // the markup: for "Users<br>Roles", the search "br" is in the whole string but in neither
        // "Users" nor "Roles", so it fails.
        String[] modulelist = modules.split("<br>");
        for(String module : modulelist){
            if (module.toLowerCase().contains(searchtext))
                return true;
        }
        return false;
    }
    //Renders <br>-separated text on multiple lines, escaping everything else
    private class MultipleLineTextCell extends AbstractCell<String> {
        @Override
        public void render(Context context, String value, SafeHtmlBuilder sb) {
            // A null value leaves the cell empty.
            if (value == null) {
                return;
            }
            // The order matters: <br> becomes a newline before escaping so it survives, then turns
            // back into markup. "A&B<br>C" renders as "A&amp;B<br>C". A newline already in the
            // value also becomes a line break.
            String newValue = value.replaceAll("<br>", "\n");
            newValue = SafeHtmlUtils.htmlEscape(newValue);
            newValue = newValue.replaceAll("\n", "<br>");
            // Appended as HTML because every character apart from the reinserted <br> tags has
            // been escaped.
            sb.appendHtmlConstant(newValue);
        }
    }

}
