/*
 * Lists an agent's log files in a two-column table, with name, size and last retrieval on the left
 * and retrieve or download links on the right. The presenter supplies the list through
 * renderLogFiles. Clicking retrieve or the prepare-logs anchor opens a confirmation whose OK calls
 * back into the presenter to fetch one log or prepare unit logs. A confirmed retrieve also
 * switches that row's link cell to a retrieving label straight away, without waiting for a new
 * list. setPresenter must be called before any OK is clicked.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.qagent.AgentEditPresenter;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;

import java.util.List;

public class AgentLogsWidget extends Composite {

    interface AgentLogsWidgetUiBinder extends UiBinder<Widget, AgentLogsWidget> {
    }

    private static AgentLogsWidgetUiBinder uiBinder = GWT.create(AgentLogsWidgetUiBinder.class);

    /**
     * Fixed cell indexes shared by the render methods, so both columns of a row are styled and
     * filled consistently.
     */
    private static final int COLUMN_INDEX_INFO = 0;
    private static final int COLUMN_INDEX_LINKS = 1;

    private AgentEditPresenter presenter;

    private QLanguage language;

    @UiField
    FlexTable table;

    @UiField
    Anchor prepareLogsAnchor;

    /**
     * Holds the most recently opened confirmation. Both OK handlers read this field when clicked
     * in order to hide it.
     */
    private DialogBoxClosable dialog;

    public AgentLogsWidget(QLanguage language) {
        this.language = language;
        initWidget(uiBinder.createAndBindUi(this));
        table.setWidth("100%");
        prepareLogsAnchor.setText(language.get("label.agent.logs.updateWithUnitLogs"));
        // Hidden until a list is rendered, because renderLogFiles decides whether unit logs can be
        // requested.
        prepareLogsAnchor.setVisible(false);
    }

    public void setPresenter(AgentEditPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Renders log files in table.
     * @param logfiles log files to render table with
     * @param agentId id of agent which logs are viewed
     */
    public void renderLogFiles(List<LogFileUI> logfiles, String agentId) {
        // Cleared on each render so the table shows only the latest list.
        table.removeAllRows();
        // A null list means the files could not be listed: the anchor stays hidden and one message
        // cell is shown. An empty non-null list shows the anchor over an empty table.
        prepareLogsAnchor.setVisible(logfiles != null);

        if (logfiles == null) {
            table.setWidget(0, 0, new Label(language.get("label.agent.logs.couldNotBeListed")));
        } else {
            for (LogFileUI logFile : logfiles) {
                // Because the table was just cleared, the row count before adding equals the
                // file's position in the list: first file row 0, second row 1.
                int rowNr = table.getRowCount();
                renderColumnWithInfo(logFile, rowNr);
                renderColumnWithLinks(logFile, agentId, rowNr);

                // Zebra striping: rows 0, 2, 4 and so on get a light background in both cells.
                if (rowNr % 2 == 0) {
                    table.getCellFormatter().getElement(rowNr, COLUMN_INDEX_INFO).getStyle().setBackgroundColor("#f8f8f8");
                    table.getCellFormatter().getElement(rowNr, COLUMN_INDEX_LINKS).getStyle().setBackgroundColor("#f8f8f8");
                }
            }
        }
    }

    void renderColumnWithInfo(LogFileUI logFile, int rowNr) {
        FlowPanel infoPanel = new FlowPanel();
        infoPanel.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        infoPanel.getElement().getStyle().setPaddingBottom(4, Style.Unit.PX);

        InlineLabel nameLabel = new InlineLabel(logFile.getName());
        nameLabel.getElement().getStyle().setFontSize(12, Style.Unit.PX);
        nameLabel.getElement().getStyle().setColor("gray");
        infoPanel.add(nameLabel);

        // A non-empty lastModified decides what is shown. If present, the size and retrieval time
        // appear; if absent, only a not-retrieved note appears and the size is omitted.
        if (logFile.getLastModified() != null && !logFile.getLastModified().isEmpty()) {
            InlineLabel sizeLabel = new InlineLabel(" " + logFile.getSize() + " bytes");
            sizeLabel.getElement().getStyle().setColor("gray");
            sizeLabel.getElement().getStyle().setFontSize(10, Style.Unit.PX);
            sizeLabel.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
            infoPanel.add(sizeLabel);

            // The message takes lastModified as a parameter, so the retrieval time is inserted
            // into the translated text.
            Label downloadedLabel = new Label(language.get("label.agent.logs.latestRetrieve", logFile.getLastModified()));
            downloadedLabel.getElement().getStyle().setColor("gray");
            downloadedLabel.getElement().getStyle().setFontSize(10, Style.Unit.PX);
            downloadedLabel.getElement().getStyle().setFontStyle(Style.FontStyle.ITALIC);
            infoPanel.add(downloadedLabel);
        } else {
            Label downloadedLabel = new Label(language.get("label.agent.logs.notRetrieved"));
            downloadedLabel.getElement().getStyle().setColor("gray");
            downloadedLabel.getElement().getStyle().setFontSize(10, Style.Unit.PX);
            downloadedLabel.getElement().getStyle().setFontStyle(Style.FontStyle.ITALIC);
            infoPanel.add(downloadedLabel);
        }

        table.setWidget(rowNr, COLUMN_INDEX_INFO, infoPanel);
    }

    void renderColumnWithLinks(LogFileUI logFile, String agentId, int rowNr) {
        // The link cell depends on the file state. NOT_RETRIEVED gets a retrieve link, RETRIEVING
        // a label, and RETRIEVED both retrieve and download links. A null or other state leaves
        // the cell as empty text.
        if (LogFileUI.State.NOT_RETRIEVED.equals(logFile.getState())) {
            Anchor retrieveAnchor = createRetrieveAnchor(logFile.getName(), rowNr);
            table.setWidget(rowNr, COLUMN_INDEX_LINKS, retrieveAnchor);
        } else if (LogFileUI.State.RETRIEVING.equals(logFile.getState())) {
            updateStatusToRetrieving(rowNr);
        } else if (LogFileUI.State.RETRIEVED.equals(logFile.getState())) {
            Anchor retrieveAnchor = createRetrieveAnchor(logFile.getName(), rowNr);
            Anchor downloadAnchor = createDownloadAnchor(logFile.getName(), agentId);

            FlowPanel panel = new FlowPanel();
            panel.add(retrieveAnchor);
            panel.add(new InlineLabel(" | "));
            panel.add(downloadAnchor);

            table.setWidget(rowNr, COLUMN_INDEX_LINKS, panel);
        } else {
            table.setText(rowNr, COLUMN_INDEX_LINKS, "");
        }

        // Applied after whichever content was set, so the links or label sit at the right edge.
        table.getCellFormatter().getElement(rowNr, COLUMN_INDEX_LINKS).getStyle().setProperty("textAlign", "right");
    }

    /**
     * The row index is captured when the link is built, so the confirmation can mark that same row
     * as retrieving.
     */
    Anchor createRetrieveAnchor(final String logFileName, final int rowNr) {
        Anchor retrieveAnchor = new Anchor(language.get("label.retrieve"));
        retrieveAnchor.getElement().getStyle().setFontSize(10, Style.Unit.PX);
        retrieveAnchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                onRetrieveLog(logFileName, rowNr);
            }
        });
        return retrieveAnchor;
    }

    Anchor createDownloadAnchor(String logFileName, String agentId) {
        Anchor downloadAnchor = new Anchor(language.get("label.download"));
        downloadAnchor.getElement().getStyle().setFontSize(10, Style.Unit.PX);
        // Downloading is a plain link to a server path relative to the page, with the agent id and
        // log name as query parameters. No presenter call is made.
        downloadAnchor.setHref("System/logs?agentId=" + agentId + "&logName=" + logFileName);
        return downloadAnchor;
    }

    void updateStatusToRetrieving(int rowNr) {
        InlineLabel retrievingLabel = new InlineLabel(language.get("label.retrieving"));
        retrievingLabel.getElement().getStyle().setFontSize(10, Style.Unit.PX);
        retrievingLabel.getElement().getStyle().setFontStyle(Style.FontStyle.ITALIC);
        table.setWidget(rowNr, COLUMN_INDEX_LINKS, retrievingLabel);
    }

    /**
     * UiBinder ties this method to clicks on the prepare-logs anchor.
     */
    @UiHandler("prepareLogsAnchor")
    public void onPrepareLogs(ClickEvent event) {
        onUpdateWithUnitLogs();
    }

    void onUpdateWithUnitLogs() {
        Label content = new Label(language.get("label.agent.logs.updateUnitLogsConfirm"));
        dialog = new DialogBoxClosable(new QBundleLanguage(), language.get("label.agent.logs.updateWithUnitLogs"), content);
        dialog.addOkButton(language.get("label.ok"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                // The dialog closes before the presenter call, so it is gone whatever that call
                // does.
                dialog.hide();
                presenter.prepareLogs();
            }
        });
        dialog.center();
    }

    void onRetrieveLog(final String logName, final int rowNr) {
        Label content = new Label(language.get("label.agent.logs.retrieveLogConfirm"));
        dialog = new DialogBoxClosable(new QBundleLanguage(), language.get("label.retrieve"), content);
        dialog.addOkButton(language.get("label.ok"), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                dialog.hide();
                presenter.fetchLog(logName);
                // The row shows retrieving immediately after the request. A later renderLogFiles
                // rebuilds it from the reported state.
                updateStatusToRetrieving(rowNr);
            }
        });
        dialog.center();
    }
}
