/*
 * Shows the branch publication rows in a sortable, paged cell table with a checkbox column and
 * passes user actions to the presenter. The constructor builds the table, the columns, the pager
 * and the confirm dialog, then binds the UiBinder template. Clicking a data cell opens the branch
 * for editing. Checked rows whose config state is "OK" can be published through the toolbar button
 * and its confirm dialog. Rows arrive through displayBranches, which keeps the previous row order
 * and resets the selection. Status icons and tooltips come from the config state and from
 * calculatePublishStatus.
 */
package com.raltarel.q.system.client.branchpublishing;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.branch.widget.BranchPublishConfirmWidget;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.LocalizedPager;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BranchPublishView extends Composite implements BranchPublishPresenter.View{

	private static final ToolTipTemplates TOOL_TIP_TEMPLATES = GWT.create(ToolTipTemplates.class);
	private static BranchPublishViewUiBinder uiBinder = GWT.create(BranchPublishViewUiBinder.class);
	/**
	 * Icons for publish status codes 1, 3 and 2, and for the NOK and DISABLED config states.
	 */
	ImageResource errorStatusImage = GlobalClientBundle.INSTANCE.publishedStateNOK();
	ImageResource successStatusImage = GlobalClientBundle.INSTANCE.publishedStateOK();
	ImageResource waitingStatusImage = GlobalClientBundle.INSTANCE.publishedStateInProgress();
	ImageResource configNOKImage = GlobalClientBundle.INSTANCE.configNOK();
	ImageResource configDisabledImage = GlobalClientBundle.INSTANCE.configDisabled();
	private BranchPublishPresenter presenter;
	private QLanguage language;

	/**
	 * The column sort handler is bound to this provider's list object, so later updates must
	 * change that list in place and never replace it.
	 */
	private ListDataProvider<BranchPublishRowUI> dataProvider = new ListDataProvider<BranchPublishRowUI>();

	MultiSelectionModel<BranchPublishRowUI> selectionModel = new MultiSelectionModel<BranchPublishRowUI>();

	@UiField(provided=true)
	CellTable<BranchPublishRowUI> branchTable;
	
	@UiField(provided=true)
	LocalizedPager pager;

	private Button publishButton = new Button();
    private BranchPublishConfirmWidget publishBranchDialogContent;
    private DialogBoxClosable publishBranchDialog;
    /**
     * Backs the header checkbox: toggled by the header, reset when a row is unchecked or the
     * selection is cleared.
     */
    private Boolean allSelected = false;

	public BranchPublishView(final BranchPublishPresenter presenter, QLanguage language){
		this.presenter = presenter;
		this.language = language;
		// The table and the pager are provided UiFields, so both must be assigned before
		// createAndBindUi runs at the end of the constructor.
		branchTable = new CellTable<BranchPublishRowUI>();

		dataProvider.setList(new ArrayList<BranchPublishRowUI>());
        dataProvider.addDataDisplay(branchTable);

        ColumnSortEvent.ListHandler<BranchPublishRowUI> listHandler = new ColumnSortEvent.ListHandler<BranchPublishRowUI>(dataProvider.getList());
		// The checkbox manager lets clicks in the checkbox column toggle selection through the
		// multi-selection model.
		branchTable.setSelectionModel(selectionModel, DefaultSelectionEventManager.<BranchPublishRowUI> createCheckboxManager());	
		initialiseBranchTableColumns(listHandler);
		initialiseBranchPublishDialog();
		branchTable.addColumnSortHandler(listHandler);

		branchTable.addCellPreviewHandler(new CellPreviewEvent.Handler<BranchPublishRowUI>() {

			@Override
			public void onCellPreview(CellPreviewEvent<BranchPublishRowUI> event) {
				if ("click".equals(event.getNativeEvent().getType())) {

					// The event index is used directly as a position in the provider's list.
					BranchPublishRowUI branch = dataProvider.getList().get(event.getIndex());
					if(branch != null){
						Integer id = branch.getBranchId();
						int indexOfLastColumn = branchTable.getColumnCount() - 1;
						// Clicks in the last column, the checkbox column, only change the
						// selection and do not navigate.
						if(event.getColumn()!=indexOfLastColumn){
							presenter.showSelectedBranch(id);
	                		}
					}
	            }
			}
		});
		
		pager = new LocalizedPager(SimplePager.TextLocation.CENTER, GWT.<SimplePager.Resources> create(SimplePager.Resources.class), false, 0, true);
		pager.setLanguage(language);
		pager.setDisplay(branchTable);

        publishButton.setText(language.get("label.publishSelected"));
        publishButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				publishBranchDialog.showRelativeTo(publishButton);
			}
		});
        // The result arrives later through the presenter, which may then disable publishButton.
        presenter.checkLicense();
        // The publish button is placed in the root layout's toolbar, not inside this widget.
        RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.publishing"), publishButton);

        initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	public void disablePublish() {
		this.publishButton.setEnabled(false);
		this.publishButton.setStyleName("btndisabled");
	}

	private void initialiseBranchTableColumns(ColumnSortEvent.ListHandler<BranchPublishRowUI> listHandler) {
		Column<BranchPublishRowUI, String> branchIdColumn = new Column<BranchPublishRowUI, String>(new TextCell()) {
			public String getValue(BranchPublishRowUI branchPublishUI) {
				return branchPublishUI.getBranchId().toString();
			}
		};
		branchTable.addColumn(branchIdColumn, language.get("label.branchId"));
		
		branchIdColumn.setSortable(true);
        listHandler.setComparator(branchIdColumn, new Comparator<BranchPublishRowUI>(){
            @Override
            public int compare(BranchPublishRowUI branch1, BranchPublishRowUI branch2) {
                return branch1.getBranchId().compareTo(branch2.getBranchId());
            }
        });
		
		Column<BranchPublishRowUI, ImageResource> configStatusColumn = new Column<BranchPublishRowUI, ImageResource>(new ImageResourceCell()) {
			
	        public ImageResource getValue(BranchPublishRowUI branch){
	        	ImageResource statusImage = null;
            	// "OK" and any unknown state give no icon; only "NOK" and "DISABLED" get an image.
            	if(branch.getConfigState().equals("OK")){
            		statusImage = null;
            	}
            	else if(branch.getConfigState().equals("NOK")){
            		statusImage = configNOKImage;
            	}
            	else if(branch.getConfigState().equals("DISABLED")){
            		statusImage = configDisabledImage;
            	}
				return statusImage;
			}
	        
	        @Override
	        public void render(Cell.Context context, BranchPublishRowUI branch, SafeHtmlBuilder sb) {
	        	String message = "";
		        if(branch.getConfigState().equals("OK")){
		        	message = language.get("label.branch.ready");
		        }
	        	else if(branch.getConfigState().equals("NOK")){
		        	message = language.get("label.branch.not.ready");
	        	}
	        	else if(branch.getConfigState().equals("DISABLED")){
		        	message = language.get("label.branch.disabled");
	        	}
	            // Wraps the icon in a div whose title is the localized state text, so hovering
	            // shows it; an unknown state gives an empty title.
	            sb.append(TOOL_TIP_TEMPLATES.startToolTip(message));
	            super.render(context, branch, sb);
	            sb.append(TOOL_TIP_TEMPLATES.endToolTip());
	        }
	    };
	    
	    branchTable.addColumn(configStatusColumn, language.get("label.configStatus"));
		
		Column<BranchPublishRowUI, String> branchColumn = new Column<BranchPublishRowUI, String>(new TextCell()) {
			public String getValue(BranchPublishRowUI branchPublishUI) {
				return branchPublishUI.getBranchName();
			}
		};
		branchTable.addColumn(branchColumn, language.get("label.branch"));
		branchColumn.setSortable(true);
        listHandler.setComparator(branchColumn, new Comparator<BranchPublishRowUI>(){
            @Override
            public int compare(BranchPublishRowUI branch1, BranchPublishRowUI branch2) {
                return branch1.getBranchName().compareTo(branch2.getBranchName());
            }
        });
        
		
		Column<BranchPublishRowUI, String> publishedToColumn = new Column<BranchPublishRowUI, String>(new TextCell()) {
			public String getValue(BranchPublishRowUI branchPublishUI) {
				return branchPublishUI.getAgentName();
			}
		};
		branchTable.addColumn(publishedToColumn, language.get("label.qagent"));
		publishedToColumn.setSortable(true);
        listHandler.setComparator(publishedToColumn, new Comparator<BranchPublishRowUI>(){
            @Override
            public int compare(BranchPublishRowUI branch1, BranchPublishRowUI branch2) {
                return branch1.getAgentName().compareTo(branch2.getAgentName());
            }
        });
        
		Column<BranchPublishRowUI, String> descriptionColumn = new Column<BranchPublishRowUI, String>(new TextCell()) {
			public String getValue(BranchPublishRowUI branchPublishUI) {
				return branchPublishUI.getDescription();
			}
		};
		branchTable.addColumn(descriptionColumn, language.get("label.description"));
		descriptionColumn.setSortable(true);
        listHandler.setComparator(descriptionColumn, new Comparator<BranchPublishRowUI>(){
            @Override
            public int compare(BranchPublishRowUI branch1, BranchPublishRowUI branch2) {
                return branch1.getDescription().compareTo(branch2.getDescription());
            }
        });

		Column<BranchPublishRowUI, ImageResource> publishStatusColumn = new Column<BranchPublishRowUI, ImageResource>(new ImageResourceCell()) {

	        public ImageResource getValue(BranchPublishRowUI branch){
	        	ImageResource statusImage = null;
                // Maps code 1 to the error icon, 2 to the in-progress icon and 3 to the success
                // icon; code 0 gives no icon.
                Integer publishStatus = calculatePublishStatus(branch);
                if (publishStatus == 1) {
                        statusImage = errorStatusImage;
                }else if (publishStatus == 2) {
                        statusImage = waitingStatusImage;
                }else if (publishStatus == 3) {
                        statusImage = successStatusImage;
                }
                return statusImage;
	        }

	        @Override
	        public void render(Cell.Context context, BranchPublishRowUI object, SafeHtmlBuilder sb) {
	            Integer publishStatus = calculatePublishStatus(object);
	            String message = "";
		        // Tooltip text: code 1 shows the server's state message, code 2 the publish date,
		        // and code 3 both the publish date and the deployed date on separate lines.
		        if(publishStatus == 1){
	        		message = object.getStateMessage();
	        	}
		        else if(publishStatus == 2){
		        	message = language.get("label.published")+": "+object.getPublishDate();
		        }
		        else if(publishStatus == 3){
		        	message = language.get("label.published")+": "+object.getPublishDate()+"\n"+language.get("label.deployed")+": "+object.getDeployedDate();
	        	}
	            sb.append(TOOL_TIP_TEMPLATES.startToolTip(message));
	            super.render(context, object, sb);
	            sb.append(TOOL_TIP_TEMPLATES.endToolTip());
	        }
	    };
	    branchTable.addColumn(publishStatusColumn, language.get("label.publishStatus"));
		
		// The checkbox depends on selection but does not handle it itself; its value is read from
		// the selection model on each render.
		Column<BranchPublishRowUI, Boolean> selectBranchColumn = new Column<BranchPublishRowUI, Boolean>(new CheckboxCell(true, false)) {
			@Override
			public Boolean getValue(BranchPublishRowUI branchUI) {
				return selectionModel.isSelected(branchUI);
			}
		};
		selectBranchColumn.setFieldUpdater(new FieldUpdater<BranchPublishRowUI, Boolean>() {
			
			@Override
			public void update(int index, BranchPublishRowUI object, Boolean value) {
				// Only rows in config state "OK" can become selected; unchecking any row clears
				// the header's all-selected flag.
				if(object.getConfigState().equals("OK")){		
					selectionModel.setSelected(object, value);
				}
				if(!value){
					allSelected = false;
				}
			}
		});
		
		// The header acts on the visible items only, which are the current pager page, and again
		// skips rows whose config state is not "OK".
		CheckboxCell headerCheckbox = new CheckboxCell(true, true);

		Header<Boolean> header = new Header<Boolean>(headerCheckbox) {

			@Override
			public Boolean getValue() {
				return allSelected;
			}
		};
        header.setUpdater(new ValueUpdater<Boolean>() {
            @Override
            public void update(Boolean value) {
                List<BranchPublishRowUI> displayedItems = branchTable.getVisibleItems();
                // The flag is toggled rather than copied from value; the checkbox state passed in
                // is what gets applied to the rows.
                allSelected = !allSelected;

                for (BranchPublishRowUI branch : displayedItems) {
                	if(branch.getConfigState().equals("OK")){		
                		selectionModel.setSelected(branch, value);
                	}
                }
            }
        });

		branchTable.addColumn(selectBranchColumn, header);
	}

	/**
	 * Returns 0 for not published or unknown, 1 for failed, 2 for publishing and 3 for deployed.
	 * FAILED is checked before the dates, so a failure shows even when the retrieved date is
	 * older. Otherwise, a retrieved date earlier than the publish date gives 0 before PUBLISHING
	 * or DEPLOYED are looked at.
	 */
	public Integer calculatePublishStatus(BranchPublishRowUI branch) {
		
		if(branch.getPublishState().equals("FAILED")){
			// error
			return 1;
		}
		if(branch.getRetrievedDate().compareTo(branch.getPublishDate()) < 0){
			// not published
			return 0;
		}
		if(branch.getPublishState().equals("PUBLISHING")){
			// waiting
			return 2;
		}
		if(branch.getPublishState().equals("DEPLOYED")){
			// success
			return 3;
		}
		return 0;
	}

	@Override
	public void showSuccessMessage(String message) {
		 RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);

	}

	@Override
	public void showErrorMessage(String message, String... parameters) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message,parameters), StatusMessageView.Status.ERROR);
        
	}

	@Override
	public void showWarningMessage(String message) {
        RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.WARNING);
        
	}

	@Override
	public void showDialogErrorMessage(String languageElement) {
	}
	
	@Override
	public void displayBranches(List<BranchPublishRowUI> result) {		
		// Sorting has to run before the clear, because the old order is read from the same live
		// list that is about to be emptied.
		List<BranchPublishRowUI> sortedResult = sortBranchList(result, dataProvider.getList());
		// The list is emptied and refilled in place to keep the sort handler and the display bound
		// to it.
		dataProvider.getList().clear();
		clearSelections();
		dataProvider.getList().addAll(sortedResult);
	}
	
	/**
	 * Keeps rows in their current on-screen order by matching branch ids, so a column sort the
	 * user applied survives a refresh. For example, old order 3,1 with new rows 1,2,3 gives 3,1,2.
	 * Rows missing from the new result drop out. With no rows on screen yet, the new result is
	 * returned as it is.
	 */
	private List<BranchPublishRowUI> sortBranchList(List<BranchPublishRowUI> result,
			List<BranchPublishRowUI> oldResult) {
		List<BranchPublishRowUI> sortedList = new ArrayList<BranchPublishRowUI>();

		if(oldResult.size() == 0){
			return result;
		}
		
		for(BranchPublishRowUI b2 : oldResult){
			for(BranchPublishRowUI b1 : result){
				if(b2.getBranchId().equals(b1.getBranchId())){
					sortedList.add(b1);
	    			break;
	    		}
	    	}
	    }
		// branches not shown before are appended at the end
		for(BranchPublishRowUI b1 : result){
			// The contains check relies on the row class's equals method.
			if(!sortedList.contains(b1)){
				sortedList.add(b1);
			}
		}
		return sortedList;
	}

	private void initialiseBranchPublishDialog() {
        publishBranchDialogContent = new BranchPublishConfirmWidget(language);
        publishBranchDialog = new DialogBoxClosable(language, "caption.publishBranchesDialog", publishBranchDialogContent);
        publishBranchDialog.addOkButton("label.publish", new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
				// The dialog is hidden in both cases; publishing sends the model's selected set,
				// which only ever holds "OK" rows added through the checkboxes.
				if(noBranchSelected()){
					showErrorMessage(language.get("error.noBranchSelected"));
				}else{
					presenter.publishConfigurations(selectionModel.getSelectedSet());
				}
            	publishBranchDialog.hide();
            }
        });
	}

	@Override
	public void clearSelections() {
		// Resets the header checkbox flag as well as the row selection, so the header never shows
		// checked over an empty selection.
		this.allSelected = false;
		this.selectionModel.clear();
	}

	@Override
	public String translate(String message, List<String> parameters) {
		String translation;
		// Parameters are turned into an array to fit the language lookup's varargs form; null
		// means a plain key lookup.
		if(parameters != null){
			String[] params = parameters.toArray(new String[parameters.size()]);
			translation = language.get(message, params);
		}else{
			translation = language.get(message);
		}
		return translation;
	}

	@Override
	public Boolean noBranchSelected() {
		return this.selectionModel.getSelectedSet().size() == 0;
	}

	interface BranchPublishViewUiBinder extends UiBinder<Widget, BranchPublishView> {
	}

	interface ToolTipTemplates extends SafeHtmlTemplates {
		/**
		 * The message is passed as a template argument, so SafeHtmlTemplates escapes it inside the
		 * title attribute.
		 */
		@Template("<div title=\"{0}\">")
		SafeHtml startToolTip(String message);

		@Template("</div>")
		SafeHtml endToolTip();
	}
}
