/*
 * Builds the user list screen: a server-paged, server-sorted cell table with a pager, plus a
 * search box and a new-user button that are placed in the shared root layout toolbar. Range
 * changes from the pager or a column sort reach onRangeChanged, which asks the presenter for rows
 * using the current search text, sort column and direction. The presenter answers through
 * updateUserCount and updateUserList. Typing in the search box reloads the count and the first
 * page after a one-second pause, or at once on Enter. Clicking a row opens that user, and clicking
 * the last column asks for confirmation before deleting.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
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
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.HasData;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.LocalizedPager;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.List;

public class UserListView extends Composite implements UserListPresenter.View {
	
    private static UserListViewUiBinder uiBinder = GWT.create(UserListViewUiBinder.class);

    /**
     * Username whose delete icon is shown disabled and whose delete clicks are ignored.
     */
    private static final String ADMIN_USER = "superadmin";

    private QLanguage language;
    private UserListPresenter presenter;

    /**
     * Fetches rows on demand: each visible range change becomes a server query instead of slicing
     * a local list.
     */
    private AsyncDataProvider<TinyUserUI> dataProvider = new AsyncDataProvider<TinyUserUI>() {

        @Override
        protected void onRangeChanged(HasData<TinyUserUI> display) {
            fromIndex = display.getVisibleRange().getStart();
            int length = display.getVisibleRange().getLength();
            // toIndex is start plus length; for example, the second page of 15 rows gives
            // fromIndex 15 and toIndex 30. Both are kept so a later delete can reload the same
            // page.
            toIndex = fromIndex + length;

            String sortField = getSortField();

            Boolean ascending = isSortAscending();

            presenter.getUsers(searchBox.getText(), sortField, ascending, fromIndex, toIndex);
        }
    };

    /**
     * Not part of the UiBinder template; the constructor hands it to the root layout toolbar.
     */
    private TextBox searchBox = new TextBox();

    /**
     * Provided fields must be assigned before createAndBindUi runs, which the constructor does.
     */
    @UiField(provided = true)
    CellTable<TinyUserUI> userCellTable;

    @UiField(provided = true)
    LocalizedPager pager;

    /**
     * Last text read from the search box on a key release; updateUserList writes it back into the
     * box.
     */
    String searchFilter = "";
    Integer fromIndex;
    Integer toIndex;
    /**
     * Page size used to turn the absolute row index of a click into a position on the current
     * page.
     */
    Integer visibleItems = 15;
    /**
     * Total row count from the latest updateUserCount; null until the first count arrives.
     */
    Integer totalItems;

    /**
     * Kept as fields so getSortField can compare the sorted column against them and map it to a
     * server field name.
     */
    Column<TinyUserUI, String> usernameColumn;
    Column<TinyUserUI, String> firstnameColumn;
    Column<TinyUserUI, String> lastnameColumn;
    Column<TinyUserUI, String> languageColumn;
    Column<TinyUserUI, String> statusColumn;
    
    ColumnSortEvent.ListHandler<TinyUserUI> listHandler;
    
    /**
     * Pending delayed search; cancelled and replaced on each key release, and cleared when it
     * fires.
     */
    Timer getSearchResultTimer;

	public UserListView(final UserListPresenter presenter, QLanguage language) {
        this.presenter = presenter;
        this.language = language;
        
        searchBox.setStyleName("searchbox");
        searchBox.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Captured on every key, so both the timer path and the Enter path search with the
                // latest text.
                searchFilter = searchBox.getText();
                // Enter searches at once: drop any pending delayed search, jump to the first page
                // and empty the shown rows so stale results vanish before the reply, then request
                // rows 0 to 50 with the current sort.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    presenter.getUserCount(searchFilter);
                    if (getSearchResultTimer != null) {
                        getSearchResultTimer.cancel();
                    }
                    pager.firstPage();
                    dataProvider.updateRowData(0, new ArrayList<TinyUserUI>());
                    presenter.getUsers(searchFilter, getSortField(), isSortAscending(), 0, 50);
                } else {
                    if (getSearchResultTimer != null) {
                        getSearchResultTimer.cancel();
                    }
                    // Any other key restarts a one-second delay, so typing a word yields one
                    // search after the last keystroke instead of one search per key.
                    getSearchResultTimer = new Timer() {

                        @Override
                        public void run() {

                            presenter.getUserCount(searchFilter);

                            // Cleared before searching so the next key release finds no pending
                            // timer.
                            getSearchResultTimer = null;
                            pager.firstPage();
                            
                            dataProvider.updateRowData(0, new ArrayList<TinyUserUI>());
                            presenter.getUsers(searchFilter, getSortField(), isSortAscending(), 0, 50);
                        }
                    };
                    getSearchResultTimer.schedule(1000);
                }
            }
        });

        // The table must exist before it is registered with the data provider and handed to column
        // setup and the pager.
        userCellTable = new CellTable<TinyUserUI>();
        dataProvider.addDataDisplay(userCellTable);
        
        listHandler = new ColumnSortEvent.ListHandler<TinyUserUI>(userCellTable.getVisibleItems());
        
        initialiseUserCellTable(listHandler);
        
        // On a header click, AsyncHandler fires a range change for the current range, so sorting
        // goes back through onRangeChanged and the server query.
        ColumnSortEvent.AsyncHandler columnSortHandler = new ColumnSortEvent.AsyncHandler(userCellTable);
        userCellTable.addColumnSortHandler(columnSortHandler);
        
        
        userCellTable.addCellPreviewHandler(new CellPreviewEvent.Handler<TinyUserUI>() {
                    public void onCellPreview(CellPreviewEvent<TinyUserUI> event) {

                        // Only clicks act; other preview events pass through untouched.
                        if (event.getNativeEvent().getType().equals("click")) {

                            // getIndex is the absolute row index; for example, row 17 on the
                            // second page gives 17 % 15 = 2, the third visible row.
                            int visibleIndex = event.getIndex() % visibleItems;
                            TinyUserUI user = userCellTable.getVisibleItems().get(visibleIndex);

                            if (user != null) {
                                final String username = user.getUsername();
                                // The delete column is added last, so only clicks there take the
                                // delete path; any other column opens the user for editing.
                                if (event.getColumn() != userCellTable.getColumnCount() - 1) {
                                    presenter.showSelectedUser(username);
                                } else {
                                    // We should not delete the admin user.
                                    if (!username.equals(ADMIN_USER)) {
                                        ConfirmCallback callback = new ConfirmCallback() {

                                            @Override
                                            public void doDelete() {
                                                // Sends the current search text, sort and last
                                                // requested range, so the presenter reloads the same
                                                // page after deleting.
                                                presenter.deleteUser(username, searchBox.getText(), getSortField(), isSortAscending(), fromIndex, toIndex);

                                            }
                                        };
                                        // The confirmation popup is anchored to the clicked
                                        // element.
                                        Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
                                        String deleteText = language.get("label.deleteUser", user.getUsername());
                                        new ConfirmDeletePopup(cellElement, callback, null, deleteText, language);
                                    }
                                }
                            }
                        }
                    }
                });

        SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);

        pager = new LocalizedPager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
        pager.setLanguage(language);
        pager.setDisplay(userCellTable);
        pager.setRangeLimited(false);

        Button createUserButton = new Button();
        createUserButton.setText(language.get("label.newUser"));
        createUserButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                presenter.createNewUser();
            }
        });

        // The button and search box live in the shared toolbar, not in this widget's template.
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.user"), createUserButton, searchBox);
        searchBox.setFocus(true);
        
        // Binding comes last because the provided userCellTable and pager fields must already be
        // assigned.
        initWidget(uiBinder.createAndBindUi(this));
    }

  
    /**
     * The exact row count is reapplied before the rows are placed at start, so the pager's page
     * count matches the latest total.
     */
    public void updateUserList(Integer start, List<TinyUserUI> userlist) {
        searchBox.setValue(searchFilter);
        dataProvider.updateRowCount(totalItems, true);
        dataProvider.updateRowData(start, userlist);
    }

    /**
     * Maps the primary entry of the sort list to the field name the server sorts by. Returns null
     * when nothing is sorted or the column has no mapping.
     */
    private String getSortField() {
        String sortFieldName = null;
        ColumnSortList sortList = userCellTable.getColumnSortList();
        if (sortList.size() > 0) {
            ColumnSortList.ColumnSortInfo sortinfo = sortList.get(0);
            if (sortinfo.getColumn().equals(usernameColumn)) {
                sortFieldName = "username";
            } else if (sortinfo.getColumn().equals(firstnameColumn)) {
                sortFieldName = "firstName";
            } else if (sortinfo.getColumn().equals(lastnameColumn)) {
                sortFieldName = "lastName";
            } else if (sortinfo.getColumn().equals(languageColumn)) {
                sortFieldName = "language";
            } else if (sortinfo.getColumn().equals(statusColumn)) {
                sortFieldName = "status";
            }
        }

        return sortFieldName;
    }

    /**
     * Returns null rather than false when no column is sorted, so "unsorted" stays distinct from
     * "descending".
     */
    private Boolean isSortAscending() {
        ColumnSortList sortList = userCellTable.getColumnSortList();
        if (sortList.size() > 0) {
            ColumnSortList.ColumnSortInfo sortinfo = sortList.get(0);
            return sortinfo.isAscending();
        }

        return null;
    }
    
    /**
     * Adds the columns in display order; the delete column must stay last because the click
     * handler identifies it as the final column.
     */
    private void initialiseUserCellTable(ColumnSortEvent.ListHandler<TinyUserUI> listHandler){
    	usernameColumn = new Column<TinyUserUI, String>(new TextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                return user.getUsername();
            }
        };
        userCellTable.addColumn(usernameColumn, language.get("label.username"));
        // Sortable columns start a server sort through onRangeChanged; their names must match a
        // branch in getSortField.
        usernameColumn.setSortable(true);

        firstnameColumn = new Column<TinyUserUI, String>(new TextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                return user.getFirstName();
            }
        };
        userCellTable.addColumn(firstnameColumn, language.get("label.firstName"));
        firstnameColumn.setSortable(true);

        lastnameColumn = new Column<TinyUserUI, String>(new TextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                return user.getLastName();
            }
        };
        userCellTable.addColumn(lastnameColumn, language.get("label.lastName"));
        lastnameColumn.setSortable(true);

        languageColumn = new Column<TinyUserUI, String>(new TextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                return user.getLanguageDescription();
            }
        };
        userCellTable.addColumn(languageColumn, language.get("label.Language"));
        languageColumn.setSortable(false);

        // Shows at most three roles, one per line, followed by a localized remainder count; for
        // example, five roles give three names and label.andMore with 2. MultipleLineTextCell
        // turns the <br> separators into real line breaks.
        Column<TinyUserUI, String> rolesColumn = new Column<TinyUserUI, String>(new MultipleLineTextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                String rolelist = "";

                List<String> roles = user.getRoles();
                int listsize = roles.size();

                if (listsize <= 3) {
                    for (String role : roles) {
                        rolelist = rolelist + role + "<br>";
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        rolelist = rolelist + roles.get(i) + "<br>";
                    }

                    rolelist = rolelist + language.get("label.andMore", String.valueOf(listsize - 3));
                }

                return rolelist;
            }
        };

        userCellTable.addColumn(rolesColumn, language.get("module.role"));
        rolesColumn.setSortable(false);

        Column<TinyUserUI, String> branchesColumn = new Column<TinyUserUI, String>(new MultipleLineTextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                String branchlist = "";

                // A null branch list renders as an empty cell; otherwise branches use the same
                // three-plus-remainder layout as roles.
                if (user.getBranches() != null) {
                    List<String> selectedBranches = user.getBranches();

                    int listsize = selectedBranches.size();

                    if (listsize <= 3) {
                        for (int i = 0; i < listsize; i++) {
                            branchlist = branchlist + selectedBranches.get(i) + "<br>";
                        }
                    } else {
                        for (int i = 0; i < 3; i++) {
                            branchlist = branchlist + selectedBranches.get(i) + "<br>";
                        }

                        branchlist = branchlist + language.get("label.andMore", String.valueOf(listsize - 3));
                    }
                }

                return branchlist;
            }
        };

        userCellTable.addColumn(branchesColumn, language.get("label.branches"));
        branchesColumn.setSortable(false);

        statusColumn = new Column<TinyUserUI, String>(new TextCell()) {

            @Override
            public String getValue(TinyUserUI user) {
                String status = user.getAccountStatus();

                    return status;
            }
        };
        userCellTable.addColumn(statusColumn, language.get("label.accountStatus"));
        statusColumn.setSortable(true);

        // superadmin gets the disabled icon, matching the click handler that refuses to delete
        // that user.
        Column<TinyUserUI, ImageResource> deleteColumn = new Column<TinyUserUI, ImageResource>(new ImageResourceCell()) {

            @Override
            public ImageResource getValue(TinyUserUI user) {
                if (user.getUsername().equals(ADMIN_USER)) {
                    return GlobalClientBundle.INSTANCE.deleteDisabled();
                }

                return GlobalClientBundle.INSTANCE.deleteUp();
            }
        };
        userCellTable.addColumn(deleteColumn, language.get("label.delete"));
        // Fixed narrow width, since the column holds only the icon.
        userCellTable.setColumnWidth(deleteColumn, 20.0, Style.Unit.PX);
        deleteColumn.setSortable(false);
    }

    
    interface UserListViewUiBinder extends UiBinder<com.google.gwt.user.client.ui.Widget, UserListView> {}

    @Override
    public void showSuccessMessage(String message) {
        // message is a language key, translated before it is shown in the root layout status area.
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
    }

    @Override
    public void showErrorMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
    }
    
    /**
     * Renders <br>-separated text as separate lines while escaping everything else.
     */
    private class MultipleLineTextCell extends AbstractCell<String> {

        private MultipleLineTextCell() {
            super();
        }

        @Override
        public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
            // Value can be null, so do a null check..
            if (value == null) {
                return;
            }

            // Separators become newlines before escaping, so escaping cannot turn them into
            // literal text. The newlines are then restored as <br> tags, so only the separators
            // become markup and user text stays escaped.
            String newValue = value.replaceAll("<br>", "\n");
            newValue = SafeHtmlUtils.htmlEscape(newValue);
            newValue = newValue.replaceAll("\n", "<br>");
            sb.appendHtmlConstant(newValue);
         
        }
    }


    @Override
    public void updateUserCount(Long result) {
        // Stored so that updateUserList can reapply the total with each page it receives.
        totalItems = result.intValue();
        dataProvider.updateRowCount(totalItems, true);
        
    }


	
}
