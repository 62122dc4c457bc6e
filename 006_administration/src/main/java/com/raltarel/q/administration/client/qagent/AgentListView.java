/*
 * Shows agents in a sortable GWT cell table and forwards user actions to AgentListPresenter. The
 * constructor builds the table over a ListDataProvider through CellTableUtil and adds the columns
 * with one sort handler bound to the provider's list. It then binds the UiBinder template and puts
 * MultipleAgentActionsWidget in the toolbar. Row clicks and confirmed deletes call the presenter.
 * Ticked checkboxes collect agent ids in selectedAgents, which enables the bulk-action widget and
 * is sent when allowed actions are requested. The presenter pushes rows back through
 * displayQAgents, updateQAgent and deleteAgent, which find rows by a linear search on id.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.administration.client.qagent.widget.MultipleAgentActionsWidget;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.CellTableUtil;
import com.raltarel.qp.common.client.cell.DynamicCheckboxCell;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.client.delete.StatusTextCell;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.util.ObjectUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class AgentListView extends Composite implements AgentListPresenter.View {

    interface WidgetAdministrationViewUiBinder extends UiBinder<Widget, AgentListView> {
    }

    /**
     * Provided field: UiBinder uses this instance rather than creating one, so it must be assigned
     * before createAndBindUi runs in the constructor.
     */
    @UiField(provided = true) CellTable<AgentListUI> table;

    private static WidgetAdministrationViewUiBinder uiBinder = GWT
        .create(WidgetAdministrationViewUiBinder.class);

    private ListDataProvider<AgentListUI> dataProvider = new ListDataProvider<AgentListUI>();
    CellTableUtil<AgentListUI> tableUtil;

    private QLanguage language;
    private AgentListPresenter presenter;
    /**
     * Ids of agents whose checkbox is ticked. It is keyed by id rather than by row object, so
     * ticks survive re-sorting and rows being replaced with fresh objects of the same id.
     */
    private Set<String> selectedAgents = new HashSet<String>();
    private MultipleAgentActionsWidget multipleAgentActionsWidget;

    public AgentListView(final AgentListPresenter presenter, final QLanguage language) {
        this.presenter = presenter;
        this.language = language;
        multipleAgentActionsWidget = new MultipleAgentActionsWidget(this, language);
        CellTableUtil.CellActionListener<AgentListUI> rowListener = new CellTableUtil.CellActionListener<AgentListUI>() {

            @Override
            public void onRowSelect(AgentListUI agent) {
                // Only the id is passed on, so the presenter loads the agent's details itself.
                presenter.showSelectedQagent(agent.getId());
            }

            @Override
            public void onRowDelete(final AgentListUI agent, Element cellElement) {
                // The delete is deferred: the presenter is only called if the user confirms in the
                // popup.
                ConfirmCallback callback = new ConfirmCallback() {
                    public void doDelete() {
                        presenter.deleteQAgent(agent.getId());
                    }
                };

                // The agent's name fills the placeholder of the translated delete prompt.
                String deleteText = language.get("label.deleteX", new String[] {agent.getName()});
                new ConfirmDeletePopup(cellElement, callback, agent.getId(), deleteText, language);
            }
        };

        tableUtil = new CellTableUtil<AgentListUI>();
        // The table is created here, before any column is added and before the template is bound,
        // because the columns and UiBinder both need the instance.
        table = tableUtil.createTable(dataProvider, rowListener);

        // The handler sorts the provider's backing list in place, so it must wrap the same list
        // object the table displays.
        ColumnSortEvent.ListHandler<AgentListUI> listHandler = new ColumnSortEvent.ListHandler<AgentListUI>(
            dataProvider.getList());
        initializeQagentGridColumns(listHandler);
        table.addColumnSortHandler(listHandler);

        initWidget(uiBinder.createAndBindUi(this));

        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.qagents"),
            multipleAgentActionsWidget);
    }

    @Override
    public void displayActionsAllowed(AgentActionsAllowedUI actionsAllowed) {
        multipleAgentActionsWidget.show(actionsAllowed);
    }

    private void initializeQagentGridColumns(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        addCheckboxColumn();
        addNameColumn(listHandler);
        addIdColumn(listHandler);

        addHostColumn(listHandler);
        addVersionColumn(listHandler);
        addProfileColumn(listHandler);
        addStatusColumn(listHandler);
        addConnectionColumn(listHandler);
        tableUtil.createDeleteColumn(table);

    }

    void addCheckboxColumn() {
        Column<AgentListUI, Boolean> checkboxColumn =
            new Column<AgentListUI, Boolean>(new DynamicCheckboxCell(true, false)) {

                // Agents without action support get null instead of false, so the cell receives no
                // boolean value for them.
                @Override
                public Boolean getValue(AgentListUI listItem) {
                    if (listItem.isActionsSupported()) {
                        return selectedAgents.contains(listItem.getId());
                    } else {
                        return null;
                    }
                }
            };
        // Each toggle adds or removes the row's id, and the bulk-action widget is enabled while at
        // least one id remains. For example, ticking A and B gives a set of size 2 and the widget
        // is enabled; unticking both empties the set and disables it.
        checkboxColumn.setFieldUpdater(new FieldUpdater<AgentListUI, Boolean>() {
            public void update(int index, AgentListUI listItem, Boolean value) {
                if (value) {
                    selectedAgents.add(listItem.getId());
                } else {
                    selectedAgents.remove(listItem.getId());
                }
                multipleAgentActionsWidget.setEnabled(!selectedAgents.isEmpty());
            }
        });

        tableUtil.createColumn(table, checkboxColumn, "");
    }

    void addNameColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        Column<AgentListUI, String> nameColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                return listItem.getName();
            }

        };

        tableUtil.createColumn(table, nameColumn, language.get("label.name"));
        nameColumn.setSortable(true);
        // ObjectUtils.compare is used here and in most comparators below, unlike the id column's
        // plain compareTo.
        listHandler.setComparator(nameColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                return ObjectUtils.compare(listItem1.getName(), listItem2.getName());
            }
        });
        // Marks the name column as the current sort column in the table's sort list. Pushing it
        // fires no sort event by itself.
        table.getColumnSortList().push(nameColumn);
    }

    void addIdColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        Column<AgentListUI, String> idColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                return listItem.getId();
            }

        };

        tableUtil.createColumn(table, idColumn, language.get("label.id"));
        idColumn.setSortable(true);
        listHandler.setComparator(idColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                // Ids are compared directly, which relies on each row having a non-null id, as
                // getAgentRowIndex also does.
                return listItem1.getId().compareTo(listItem2.getId());
            }
        });
    }

    void addHostColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        Column<AgentListUI, String> ipColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                return listItem.getHost();
            }

        };

        tableUtil.createColumn(table, ipColumn, language.get("label.host"));
        ipColumn.setSortable(true);
        listHandler.setComparator(ipColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                return ObjectUtils.compare(listItem1.getHost(), listItem2.getHost());
            }
        });
    }

    void addVersionColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        Column<AgentListUI, String> versionColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                return listItem.getVersion();
            }
        };

        tableUtil.createColumn(table, versionColumn, language.get("label.version"));
        versionColumn.setSortable(true);
        listHandler.setComparator(versionColumn, new Comparator<AgentListUI>() {

            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                return ObjectUtils.compare(listItem1.getVersion(), listItem2.getVersion());
            }
        });
    }

    void addProfileColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {
        Column<AgentListUI, String> profileColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                // A missing profile name is shown as empty text, but the comparator below still
                // compares the raw names.
                if (listItem.getProfileName() != null) {
                    return listItem.getProfileName();
                }
                return "";
            }

        };

        tableUtil.createColumn(table, profileColumn, language.get("label.profile"));
        profileColumn.setSortable(true);
        listHandler.setComparator(profileColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                return ObjectUtils.compare(listItem1.getProfileName(), listItem2.getProfileName());
            }
        });
    }

    void addStatusColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {

        Column<AgentListUI, String> statusColumn = new Column<AgentListUI, String>(new TextCell()) {
            @Override
            public String getValue(AgentListUI listItem) {
                // The status code is turned into a label key. For example, status "running" looks
                // up "label.agent.status.running"; a null or empty status shows nothing. Sorting
                // uses the raw codes, so the order follows the codes, not the translated text.
                if (listItem.getStatus() != null && !listItem.getStatus().isEmpty()) {
                    return language.get("label.agent.status." + listItem.getStatus());
                }
                return "";
            }

        };

        tableUtil.createColumn(table, statusColumn, language.get("label.status"));
        statusColumn.setSortable(true);
        listHandler.setComparator(statusColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                return ObjectUtils.compare(listItem1.getStatus(), listItem2.getStatus());
            }
        });

    }

    void addConnectionColumn(ColumnSortEvent.ListHandler<AgentListUI> listHandler) {

        Column<AgentListUI, Boolean> connectionColumn = new Column<AgentListUI, Boolean>(
            new StatusTextCell(language.get("label.connected"), language
                .get("label.disconnected"))) {

            @Override
            public Boolean getValue(AgentListUI listItem) {
                // The connection state is shown only for the agent with id "central" or for agents
                // supporting actions; other rows get null.
                if (listItem.getId().equals("central") || listItem.isActionsSupported()) {
                    return listItem.isConnected();
                }
                return null;
            }
        };
        tableUtil.createColumn(table, connectionColumn, language.get("label.connection"));
        connectionColumn.setSortable(true);
        listHandler.setComparator(connectionColumn, new Comparator<AgentListUI>() {
            @Override
            public int compare(AgentListUI listItem1, AgentListUI listItem2) {
                // Boolean ordering puts disconnected (false) rows before connected ones. It uses
                // isConnected for every row, including rows whose cell shows no value.
                return Boolean.valueOf(listItem1.isConnected()).compareTo(
                    Boolean.valueOf(listItem2.isConnected()));
            }
        });

    }

    @Override
    public void initLoading() {
        // Clears the rows and forces a range change, then claims one row. The table therefore
        // shows its loading state instead of an empty table until displayQAgents supplies data.
        table.setVisibleRangeAndClearData(table.getVisibleRange(), true);
        table.setRowCount(1);
    }

    @Override
    public void displayQAgents(ListSnapshotUI<AgentListUI> result) {
        int noOfAgentsToDisplay = result.getTotalSize();
        // The range is widened to the total size so every agent fits on one page. For example, a
        // total of 25 gives rows 0 to 25.
        table.setVisibleRange(0, noOfAgentsToDisplay);

        tableUtil.displayData(dataProvider, table, result.getSnapshot(),
            8, language
                .get("label.agent.delete.allowed"), language.get("label.agent.delete.not.allowed"));

    }

    @Override
    public void updateQAgent(AgentListUI agentListUI) {
        // getAgentRowIndex returns the list size when the id is not found. Equality with the
        // visible count therefore means a new agent. For example, with 5 rows and an unknown id,
        // the index is 5, the range grows to 6 and the row is appended. This relies on the visible
        // range covering the whole list, as displayQAgents sets it.
        int agentRowIndex = getAgentRowIndex(agentListUI.getId());
        if (agentRowIndex == table.getVisibleItemCount()) {
            table.setVisibleRange(0, table.getVisibleItemCount() + 1);
            tableUtil
                .addRow(dataProvider, table, agentListUI, 8,
                    language.get("label.agent.delete.allowed"), language
                        .get("label.agent.delete.not.allowed"));
        } else {
            tableUtil.updateRow(dataProvider, table, agentRowIndex, agentListUI,
                8, language.get("label.agent.delete.allowed"),
                language.get("label.agent.delete.not.allowed"));
        }

    }

    /**
     * Linear scan of the provider list. It returns the first matching position, or the list size
     * when no row has the id.
     */
    private int getAgentRowIndex(String agentId) {
        int agentRowIndex = 0;
        for (AgentListUI agentListUI : dataProvider.getList()) {
            if (agentId.equals(agentListUI.getId())) {
                return agentRowIndex;
            }
            agentRowIndex += 1;
        }
        return agentRowIndex;
    }

    @Override
    public void deleteAgent(String agentId) {
        int agentRowIndex = getAgentRowIndex(agentId);
        tableUtil.deleteRow(dataProvider, agentRowIndex);
    }

    @Override
    public void getAllowedActions() {
        // Asks the presenter which actions apply to the current selection; the answer comes back
        // through displayActionsAllowed.
        presenter.getActionsAllowed(selectedAgents);
    }

    @Override
    public void performAgentActions(final Set<String> agentIds, AgentDetailsUI.AgentActionUI action) {
        // One presenter call per agent id, in the set's iteration order; the calls are not
        // batched.
        for (String agentId : agentIds) {
            presenter.performAgentAction(agentId, action);
        }
    }

    @Override
    public void performProfileActions(final Set<String> agentIds, AgentDetailsUI.ProfileActionUI action,
        Integer newProfileId) {
        for (String agentId : agentIds) {
            // The presenter takes the profile id before the action, the reverse of this method's
            // parameter order.
            presenter.performProfileAction(agentId, newProfileId, action);
        }
    }
}
