/*
 * Shows the installed widgets in a sortable, paged table and offers an upload form for new
 * widgets. Rows live in a ListDataProvider whose list is the same one the sort handler reorders,
 * and displayWidgets replaces its contents. A click on any column but the last opens that widget's
 * mapping page through the presenter. A click on the last column asks for confirmation, then
 * deletes through the presenter and drops the row locally. A successful upload shows a countdown
 * and has the presenter reload the list after four seconds.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy.KeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.FormPanel.SubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormPanel.SubmitEvent;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.q.common.gwt.component.QImageCell;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.XsrfProtectedWidget;
import com.raltarel.qp.common.client.cell.LocalizedPager;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.client.layout.StatusMessageView.Status;
import com.raltarel.qp.common.client.validation.ServletResponseUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WidgetAdministrationView extends XsrfProtectedWidget implements WidgetAdministrationPresenter.View {

	private static WidgetAdministrationViewUiBinder uiBinder = GWT.create(WidgetAdministrationViewUiBinder.class);
	
	private WidgetAdministrationPresenter presenter;
	
	@UiField Label uploadWidgetLabel, installedWidgetsLabel;
	@UiField FormPanel uploadPanel;
	@UiField Button uploadButton, whitelistButton;
	@UiField Label uploadStatusLabel;
	@UiField FileUpload fileUpload;
	@UiField Hidden xsrfToken;
	private ListDataProvider<WidgetUI> dataProvider = new ListDataProvider<WidgetUI>();
	/**
	 * These are provided fields: the constructor builds them itself before binding, so UiBinder
	 * uses these instances instead of creating its own.
	 */
	@UiField(provided = true) CellTable<WidgetUI> widgetTable;
	@UiField(provided = true) LocalizedPager pager;
	private final QLanguage language;

	public WidgetAdministrationView(WidgetAdministrationPresenter presenter, QLanguage language) {
		this.language = language;
		this.presenter = presenter;
		// This must run before createAndBindUi, because the table and pager are provided fields
		// and have to exist when binding happens.
		ListHandler<WidgetUI> listHandler = initTable();
		
		initializeWidgetGridColumns(listHandler);
		widgetTable.addColumnSortHandler(listHandler);
		SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
		// The pager is also built before binding, and it is attached to the table so that paging
		// decides which rows the table shows.
		pager = new LocalizedPager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
		pager.setLanguage(language);
		pager.setDisplay(widgetTable);
		initWidget(uiBinder.createAndBindUi(this));
		
		whitelistButton.setText(language.get("label.whitelist.manage"));
		
		uploadWidgetLabel.setText(language.get("label.uploadWidget"));
		installedWidgetsLabel.setText(language.get("label.installedWidgets"));
		uploadButton.setText(language.get("label.upload"));
		// Fills the hidden xsrfToken form field through the inherited helper before any upload can
		// be submitted.
		populateXsrfField(xsrfToken);
		uploadPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
			
			@Override
			public void onSubmit(SubmitEvent event) {
				uploadStatusLabel.setText(WidgetAdministrationView.this.language.get("label.uploading"));
			}
		});
		uploadPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			
			@Override
			public void onSubmitComplete(SubmitCompleteEvent event) {
				String results = event.getResults();
				// Any non-empty response body counts as a failed upload, and a null or empty body
				// counts as success.
				if (results != null && results.length() != 0) {
					//FIXME: Language
					String errorMessage = results;
					if (ServletResponseUtil.isSessionTimeout(results)) {
						// A session timeout response is replaced by its own key. Any other
						// response text is itself looked up as a translation key.
						errorMessage = "error.widget.upload.sessionTimeout";
					}
					RootLayoutPresenterFactory.getPresenter().showStatusMessage(WidgetAdministrationView.this.language.get(errorMessage), Status.ERROR);
				}
				else {
					handleSuccessfulUpload(presenter);
				}
			}

			private void handleSuccessfulUpload(
					final WidgetAdministrationPresenter presenter) {
				uploadStatusLabel.setText(language.get("label.uploadSuccessful"));
				displayInfoMessage("label.uploadSuccessful");
				Timer t = new Timer() {

					@Override
					public void run() {
						uploadStatusLabel.setText("");
						presenter.reloadWidgets();
						
					}
				};
				// After four seconds the status label is cleared and the presenter reloads the
				// table.
				t.schedule(4000);
				//countdown for user
				left = 3;
				Timer t2 = new Timer() {

					@Override
					public void run() {
						if (left < 1)
							this.cancel();
						else {
							uploadStatusLabel.removeStyleName("error-text");
							uploadStatusLabel.setText(language.get("label.reloadingWidgetInSeconds", new String[]{""+left--}));
						}
					}
				};
				t2.scheduleRepeating(1000);
			}
		});
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("module.widget"), new Widget[0]);
	}

	/**
	 * This counter is shared with the countdown timer. The upload handler resets it to 3 before
	 * each run, so this starting value is not what a countdown shows.
	 */
	int left = 4;
	/**
	 * Initializes base table
	 */
	private ListHandler<WidgetUI> initTable() {
		this.widgetTable = new CellTable<WidgetUI>();
		this.widgetTable.setSelectionModel(new NoSelectionModel<WidgetUI>());
		this.widgetTable.setKeyboardSelectionPolicy(KeyboardSelectionPolicy.DISABLED);
		this.widgetTable.setWidth("100%");
		this.dataProvider.setList(new ArrayList<WidgetUI>());
		this.dataProvider.addDataDisplay(this.widgetTable);
		// The handler gets the provider's own list, so sorting reorders the rows in place and the
		// table follows.
		ListHandler<WidgetUI> listHandler = new ListHandler<WidgetUI>(this.dataProvider.getList());
		initListeners();
		return listHandler;
	}
	
	/**
	 * Initializes preview listeners
	 */
	private void initListeners() {
		widgetTable.addCellPreviewHandler(new CellPreviewEvent.Handler<WidgetUI>() {
			
			@Override
			public void onCellPreview(CellPreviewEvent<WidgetUI> event) {
				if ("click".equals(event.getNativeEvent().getType())) {
					// The event index is used directly as a position in the provider list.
					WidgetUI widget = dataProvider.getList().get(event.getIndex());
					final String widgetIdentifier = widget.getIdentifier();
 					// The delete icon column is added last, so only that column triggers a delete;
 					// every other column opens the mapping page.
 					if (event.getColumn() != widgetTable.getColumnCount()-1) {
						presenter.openMappingPage(widgetIdentifier);
					}
					else {
						ConfirmCallback callback = new ConfirmCallback() {
							@Override
							public void doDelete() {
								presenter.deleteWidget(widgetIdentifier);
								// remove from here as we dont reload
								for (Iterator<WidgetUI> i = dataProvider.getList().iterator();i.hasNext();) {
									WidgetUI wui = i.next();
									if (wui.getIdentifier().equals(widgetIdentifier)) {
										i.remove();
									}
								}
							}
						};
						// The confirmation popup is anchored at the clicked element.
						Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
						String deleteText = language.get("label.deleteX", widget.getTitle());
						new ConfirmDeletePopup(cellElement, callback , widgetIdentifier, deleteText, language);
					}
				}
			}
		});
		
	}
	
	/**
	 * Prepares table for display
	 */
	private void initializeWidgetGridColumns(ListHandler<WidgetUI> listHandler) {
		// The call order sets the column order. The delete column has to stay last because the
		// click handler treats the last column as delete.
		createColumnIcon(listHandler);
		createColumnName(listHandler);
		createColumnDescription(listHandler);
		createColumnVersion(listHandler);
		createColumnDimensions(listHandler);
		createColumnMappings(listHandler);
		createColumnDelete(listHandler);
	}

	/**
	 * Builds icon column to table
	 */
	private void createColumnIcon(ListHandler<WidgetUI> listHandler) {
		QImageCell imageCell = new QImageCell(40,40);
		Column<WidgetUI, String> iconColumn = new Column<WidgetUI, String>(imageCell) {
			@Override
			public String getValue(WidgetUI widget) {
				// Absolute icon URLs are cut down to their path by getRelativePath.
				return getRelativePath(widget.getIcon());
			}
		};
		widgetTable.addColumn(iconColumn, language.get("label.icon"));
		iconColumn.setSortable(false);
	}
	
	/**
	 * Builds table column for widget name
	 */
	private void createColumnName(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, String> nameColumn = new Column<WidgetUI, String>(new TextCell()) {
			@Override
			public String getValue(WidgetUI widget) {
				return widget.getTitle();
			}
		};
		nameColumn.setCellStyleNames("widget-name");
		widgetTable.addColumn(nameColumn, language.get("label.name"));
		nameColumn.setSortable(true);
		listHandler.setComparator(nameColumn, new Comparator<WidgetUI>() {
			@Override
			public int compare(WidgetUI widget1, WidgetUI widget2) {
				return widget1.getTitle().compareTo(widget2.getTitle());
			}
		});
		// Registers the name column as the table's initial sort column.
		widgetTable.getColumnSortList().push(nameColumn);
	}
	
	/**
	 * Builds table column for widget description
	 */
	private void createColumnDescription(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, String> descriptionColumn = new Column<WidgetUI, String>(new TextCell()) {
			@Override
			public String getValue(WidgetUI widget) {
				return widget.getDescription();
			}
		};
		widgetTable.addColumn(descriptionColumn, language.get("label.description"));
		descriptionColumn.setSortable(true);
		listHandler.setComparator(descriptionColumn, new Comparator<WidgetUI>() {
			@Override
			public int compare(WidgetUI widget1, WidgetUI widget2) {
				return widget1.getDescription().compareTo(widget2.getDescription());
			}
		});
	}
	
	/**
	 * Builds table column for widget version
	 */
	private void createColumnVersion(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, String> versionColumn = new Column<WidgetUI, String>(new TextCell()) {
			@Override
			public String getValue(WidgetUI widget) {
				return widget.getVersion();
			}
		};
		widgetTable.addColumn(versionColumn, language.get("label.version"));
		versionColumn.setSortable(true);
		listHandler.setComparator(versionColumn, new Comparator<WidgetUI>() {
			@Override
			public int compare(WidgetUI widget1, WidgetUI widget2) {
				return widget1.getVersion().compareTo(widget2.getVersion());
			}
		});
	}
	
	/**
	 * Builds column for dimensions
	 */
	private void createColumnDimensions(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, String> dimensionsColumn = new Column<WidgetUI, String>(new TextCell()) {
			@Override
			public String getValue(WidgetUI widget) {
				// Shown as width and height joined by an x, for example 300x200.
				return widget.getWidth()+"x"+widget.getHeight() ;
			}
		};
		widgetTable.addColumn(dimensionsColumn, language.get("label.dimensions"));
		dimensionsColumn.setSortable(true);
		listHandler.setComparator(dimensionsColumn, new Comparator<WidgetUI>() {
			@Override
			public int compare(WidgetUI widget1, WidgetUI widget2) {
				// This compares the joined text, not the numbers, so 100x50 sorts before 20x20
				// because the character 1 comes before 2.
				return (widget1.getWidth() + "x" + widget1.getHeight()).compareTo(widget2.getWidth() + "x" + widget2.getHeight());
			}
		});
	}


	private void createColumnMappings(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, String> mappingsCell = new Column<WidgetUI, String>(new TextCell()) {

			@Override
			public String getValue(WidgetUI widget) {
				StringBuilder buf = new StringBuilder();
					// Each service number is appended to the surfaceType.name.short. key prefix
					// and translated. For services 1 and 4 the cell reads as the two short names
					// separated by a comma and a space.
					for (Integer st : widget.getWidgetServices()) {
						buf.append(language.get("surfaceType.name.short."+st)).append(", ");
					}
					// removal of last ", "
					if (buf.length() > 2) {
						buf.setLength(buf.length()-2);
					}
				
				return buf.toString();			
			}
		};
		widgetTable.addColumn(mappingsCell, language.get("label.mappings"));
		mappingsCell.setSortable(false);
		
	}

	private void createColumnDelete(ListHandler<WidgetUI> listHandler) {
		Column<WidgetUI, ImageResource> deleteColumn = new Column<WidgetUI, ImageResource>(new ImageResourceCell()) {

			@Override
			public ImageResource getValue(WidgetUI object) {
				// Every row gets the same icon, which only marks the column that users click to
				// delete.
				return GlobalClientBundle.INSTANCE.deleteUp();
			}
		};
		widgetTable.addColumn(deleteColumn);
		widgetTable.setColumnWidth(deleteColumn, 20.0, Unit.PX);
		deleteColumn.setSortable(false);
	}

	private String getRelativePath(String url) {
		if (url.contains("://")) {
			url = url.substring(url.indexOf("://") +3 );
			url = url.substring(url.indexOf("/"));
		}
		return url;
	}

	@Override
	public void displayWidgets(List<WidgetUI> widgets) {
		
		// Clears and refills the same list instead of replacing it, because the sort handler holds
		// a reference to this list.
		this.dataProvider.getList().clear();
		this.dataProvider.getList().addAll(widgets);
	}

	
	interface WidgetAdministrationViewUiBinder extends
			UiBinder<Widget, WidgetAdministrationView> {
	}

	@Override
	public void displayInfoMessage(String languageKey, String... params) {
		// The key and its parameters are resolved through the language before the text is shown as
		// a success status.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(languageKey, params), Status.SUCCESS);
	}

	/**
	 * Shows the throwable's message as it is, without translation.
	 */
	@Override
	public void displayErrorMessage(Throwable x) {
		//TODO: Language
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(x.getMessage(), Status.ERROR);
	}

	@Override
	public void displayErrorMessage(String translationKey, String... params) {
		String msg = language.get(translationKey, params);
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(msg, Status.ERROR);
		
	}

	@UiHandler("uploadButton")
	public void upload(ClickEvent e) {
		// Submitting first fires the submit handler, which sets the uploading label, and then the
		// submit-complete handler once the response arrives.
		uploadPanel.submit();
	}
	
	@UiHandler("whitelistButton")
	public void manageWhitelist(ClickEvent e) {
		presenter.openWhitelistPage();
	}
}
