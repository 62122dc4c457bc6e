/*
 * Draws a service's mapping as a tree in a FlexTable. Column 0 holds the service name, column 2
 * the delivered services and column 4 the outcomes, while columns 1 and 3 carry arrow classes from
 * GraphArrowStyle. Row 0 is a fixed header; renderGraph removes every later row and rebuilds them
 * from service.getMapping(). Every edit made here, in DeliveredService or in Outcome changes that
 * list and then calls renderGraph. initService must be called before any render or button click,
 * since both read service.
 */
package com.raltarel.q.system.client.service.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.service.ServiceEditPresenter;
import com.raltarel.q.system.shared.domain.ServiceMappingItemUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.ArrayList;
import java.util.List;

public class MappingGraph extends Composite {

    private static MappingGraphUiBinder uiBinder = GWT.create(MappingGraphUiBinder.class);

    interface MappingGraphUiBinder extends UiBinder<Widget, MappingGraph> {
    }
    /**
     * Column indexes of the table layout; the odd columns hold only arrow styles.
     */
    private static final int COLUMN_SERVICE = 0;
    private static final int COLUMN_SERVICE_DELIVERED_SERVICE_ARROW = 1;
    private static final int COLUMN_DELIVERED_SERVICE = 2;
    private static final int COLUMN_DELIVERED_SERVICE_OUTCOME_ARROW = 3;
    private static final int COLUMN_OUTCOME = 4;
    private static final int COLUMN_EMPTY = 5;
    
    private ServiceEditPresenter presenter;
    private MappingGraphResourceBundle.Css css = MappingGraphResourceBundle.INSTANCE.css();
    
	private GraphArrowStyle styling;

    private ServiceUI service;

    private List<IdAndNameUI> allOutcomes = new ArrayList<IdAndNameUI>();

    /**
     * Kept so that renderGraph can put the name back into row 1 after rebuilding the rows.
     */
    private String rootNodeName="";
    
    @UiField FlexTable table;
    @UiField Label mappingLabel;

	private Button addDeliveredServiceButton;
	private Button addOutcomeButton;
	
	private QLanguage language = new QBundleLanguage();

    /**
     * The two buttons are made once, get their handlers once, and are placed again on the last row
     * at each render.
     */
    public MappingGraph() {
    	addDeliveredServiceButton = new Button(language.get("label.addDeliveredService"));
    	addOutcomeButton = new Button(language.get("label.addOutcome"));
    	// The stylesheet is injected before any of its class names is applied to a cell.
    	MappingGraphResourceBundle.INSTANCE.css().ensureInjected();
    	styling = new GraphArrowStyle(css);
        initWidget(uiBinder.createAndBindUi(this));
        initHeader();
        initHandlers();
    }
    
    public void initService(ServiceUI service, ServiceEditPresenter presenter)
    {
    	this.service=service;
        this.presenter = presenter;
        updateRootNodeName(service.getInternalName());
        renderGraph();
    }
    
    public void initAllOutcomes(List<IdAndNameUI> allOutcomes) {
		this.allOutcomes=allOutcomes;
	}
    
    public List<IdAndNameUI> getAllOutcomes() {
    	return this.allOutcomes;
	}
    
    public void createOutcome(String name, Outcome outcomeToUpdateWithId){
    	this.presenter.createOutcome(name, outcomeToUpdateWithId);
    }

    /**
     * Returns the service's own list, so changes made by callers show on the next render.
     */
    public List<ServiceMappingItemUI> getMapping()
    {
    	return service.getMapping();
    }

	private void initHeader() {

		mappingLabel.setText(language.get("label.outcomeFlow"));

		table.setWidth("100%");

		table.setText(0, COLUMN_SERVICE, "");
		table.getCellFormatter().setWidth(0, COLUMN_SERVICE, "270px");
		table.setText(0, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, "");
		table.getCellFormatter().setStyleName(0, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, css.arrowColumn());
		table.setText(0, COLUMN_DELIVERED_SERVICE, language.get("label.deliveredServices"));
		table.getCellFormatter().setStyleName(0, COLUMN_DELIVERED_SERVICE,
				css.firstNodeColumn());
		table.setText(0, COLUMN_DELIVERED_SERVICE_OUTCOME_ARROW, "");
		table.getCellFormatter().setStyleName(0,
				COLUMN_DELIVERED_SERVICE_OUTCOME_ARROW, css.arrowColumn());
		table.setText(0, COLUMN_OUTCOME, language.get("label.outcomes"));
		table.getCellFormatter().setStyleName(0, COLUMN_OUTCOME,
				css.secondNodeColumn());
		table.setText(0, COLUMN_EMPTY, "");
		table.getCellFormatter().setStyleName(0, COLUMN_EMPTY,
				css.lastEmptyColumn());

		// service is still null here, so this writes an empty cell at row 1 and leaves the service
		// column blank until a mapping exists.
		updateRootNodeName("");
	}

	private void initHandlers() {
		addDeliveredServiceButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				service.getMapping().add(new ServiceMappingItemUI(ServiceMappingItemUI.Type.DELIVERED_SERVICE));
				renderGraph();
			}
		});

		addOutcomeButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				service.getMapping().add(new ServiceMappingItemUI(ServiceMappingItemUI.Type.OUTCOME));
				renderGraph();
			}
		});
	}

	/**
	 * Row 1 is the first graph row, so the name sits beside the first item. With no service or an
	 * empty mapping, the cell is emptied and its inline style attribute cleared; otherwise the
	 * name gets the firstColumn class.
	 */
	public void updateRootNodeName(String value) {
		this.rootNodeName=value;
		if (service==null || service.getMapping().isEmpty())
		{
			table.setText(1, COLUMN_SERVICE,"");
			table.getCellFormatter().getElement(1, COLUMN_SERVICE).setAttribute("style", "");
		}
		else
		 {
			table.setText(1, COLUMN_SERVICE,rootNodeName);
			table.getCellFormatter().setStyleName(1, COLUMN_SERVICE, css.firstColumn());
		}
	}


    public void renderGraph() {
        // The count is read before the loop and index 1 is removed each time; with 5 rows, 4 are
        // removed and only the header stays.
        int rowCount = table.getRowCount(); int start = 1;
        for (int i = 0; i < (rowCount - start); i++) {
            table.removeRow(start);
        }
        int itemIndex = 0;
        for (ServiceMappingItemUI item : service.getMapping()) {
            // Each item starts at the first free row.
            int rowNr = table.getRowCount();
            if (item.getType().equals(ServiceMappingItemUI.Type.DELIVERED_SERVICE))
            {
                createPathToDeliveredService(item, itemIndex);
            } else if (item.getType().equals(ServiceMappingItemUI.Type.OUTCOME)) {
                // A top-level outcome has no delivered service, so its row gets a continuation
                // arrow in column 1 and a horizontal arrow across column 2. Its outcome arrow is
                // then drawn as index 0 of 1, a plain right arrow.
                createEmptyRow(rowNr, itemIndex,service.getMapping().size());
                createRowForOutcome(new Outcome(item, this, service.getMapping(), language), rowNr, itemIndex, 1);
            }
            // Unless this is the last top-level item, the row just below gets a vertical segment
            // in column 1 to reach the next sibling.
            if (itemIndex != (service.getMapping().size() - 1)) {
                rowNr++;
                table.setText(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, "");
                table.getCellFormatter().addStyleName(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, styling.getContinuePath());
            }
            itemIndex++;
        }
        createLastRow();
		// Re-applies the service name, because the rows were rebuilt.
		updateRootNodeName(rootNodeName);
    }

    /**
     * The delivered service and its first child share one row, each later child goes one row
     * lower, and an add-outcome row follows the last child. With no children, no extra rows are
     * added.
     */
    private void createPathToDeliveredService(final ServiceMappingItemUI item,  int itemIndex) {

        int rowNr = table.getRowCount();
        createRowForDeliveredService(new DeliveredService(item, this), rowNr, itemIndex, service.getMapping().size());

        int childIndex = 0;
        for (ServiceMappingItemUI child : item.getChildren()) {
            createPathToOutcome(child, childIndex,item,itemIndex,rowNr);
            childIndex++;
            rowNr++;
        }
    }

    private void createPathToOutcome(ServiceMappingItemUI child, int childIndex,final ServiceMappingItemUI item,int itemIndex,int rowNr) {
        createRowForOutcome(new Outcome(child, this, item.getChildren(), language), rowNr, childIndex,item.getChildren().size());
        // Child rows after the first lie below the delivered-service row, so column 1 needs a
        // pass-through, except under the last top-level item, which has nothing below it. For item
        // 0 of 2 with 3 children on rows r to r+2, rows r+1 and r+2 get the segment.
        if(childIndex!=0 && itemIndex!=service.getMapping().size()-1) {
            table.getCellFormatter().addStyleName(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, styling.getContinuePath());
        }

        rowNr++;
        // Only after the last child is the extra row added, holding the anchor that appends a new
        // outcome to this delivered service.
        if (isLast(childIndex,item.getChildren().size())) {
            if(itemIndex!=service.getMapping().size()-1) {
                table.setText(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, "");
                table.getCellFormatter().addStyleName(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, styling.getContinuePath());
            }
            // The anchor has no text; how it looks comes from the addChildButton class set on its
            // cell.
            Anchor addOutcomeAnchor = new Anchor();
            addOutcomeAnchor.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    item.getChildren().add(new ServiceMappingItemUI(ServiceMappingItemUI.Type.OUTCOME));
                    renderGraph();
                }
            });
            table.setWidget(rowNr, COLUMN_OUTCOME, addOutcomeAnchor);
            table.getCellFormatter().addStyleName(rowNr, COLUMN_OUTCOME, styling.getAddLeafStyle());
            rowNr++;
        }
    }

    /**
     * Used for outcomes directly under the service: the continuation arrow is chosen from the
     * outcome's position among all top-level items.
     */
    private void createEmptyRow(int rowNr,int itemIndex, int numberOfItems) {
        String arrowStyle=styling.getContinuePath(itemIndex, numberOfItems);
        table.getCellFormatter().addStyleName(rowNr, COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, arrowStyle);
        table.getCellFormatter().addStyleName(rowNr,COLUMN_DELIVERED_SERVICE, css.arrowContinueHorizontal());
    }

    private void createRowForDeliveredService(DeliveredService deliveredService, int rowNr,  int itemIndex, int numberOfItems) {
        String arrowStyle = styling.getDirectionPath(itemIndex, numberOfItems);
        table.getCellFormatter().addStyleName(rowNr,COLUMN_SERVICE_DELIVERED_SERVICE_ARROW, arrowStyle);
        table.setWidget(rowNr, COLUMN_DELIVERED_SERVICE, deliveredService);
    }

    private void createRowForOutcome(Outcome outcome, int rowNr,  int itemIndex, int numberOfItems) {
        String arrowStyle = styling.getDirectionPath(itemIndex, numberOfItems);
        table.getCellFormatter().addStyleName(rowNr,COLUMN_DELIVERED_SERVICE_OUTCOME_ARROW, arrowStyle);
        table.setWidget(rowNr, COLUMN_OUTCOME, outcome);
    }

    /**
     * Added after all items, so the two add buttons always sit on the bottom row.
     */
    private void createLastRow() {
    	int rowNr = table.getRowCount();
    	addDeliveredServiceButton.setStyleName(css.newNodeButton());
    	table.setWidget(rowNr, COLUMN_DELIVERED_SERVICE, addDeliveredServiceButton);
    	addOutcomeButton.setStyleName(css.newNodeButton());
    	table.setWidget(rowNr, COLUMN_OUTCOME, addOutcomeButton);
    }

    private boolean isLast(int index, int collectionSize) {
        return index == collectionSize - 1;
    }
}
