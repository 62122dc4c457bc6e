/*
 * Shows one mapping item's outcome name as a label and lets the user edit it in place, by swapping
 * between a view panel and an edit panel. Clicking the label opens a dropdown of the graph's known
 * outcomes plus a trailing "new" entry, or a plain text box when the graph has no outcomes.
 * Picking or typing a value writes both name and id back into the shared item and returns to view
 * mode. A typed name with no case-insensitive match is passed to graph.createOutcome together with
 * this widget, and updateId is the public way to set the item's id afterwards. Hovering reveals a
 * delete icon that drops the item from the siblings list and re-renders the graph.
 */
package com.raltarel.q.system.client.service.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.ServiceMappingItemUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

public class Outcome extends Composite {
	/**
	 * Static, so every Outcome instance shares one generated binder.
	 */
	private static OutcomeMappingUiBinder uiBinder = GWT.create(OutcomeMappingUiBinder.class);
	/**
	 * The mapping item edited in place; each commit to view mode overwrites its name and id.
	 */
	private ServiceMappingItemUI item;
	/**
	 * Option value of the trailing "new" entry in the list. Every other option value is a numeric
	 * outcome id, so the change and blur handlers check for this value before parsing.
	 */
	private static final String NEW_ITEM = "NEW_ITEM";
	
	interface OutcomeMappingUiBinder extends UiBinder<Widget, Outcome> { }
	
	@UiField FocusPanel viewPanel;
	@UiField Label label;
	@UiField Image deleteAnchor;
	@UiField SimplePanel editPanel;
   
	/**
	 * Built in code rather than by the template; the list and the text box take turns as the
	 * single child of editPanel.
	 */
	private ListBox list = new ListBox();
	private TextBox input = new TextBox();
	
	List<IdAndNameUI> allOutcomes;
	private QLanguage language;
	
	public Outcome(final ServiceMappingItemUI item, final MappingGraph graph, final List<ServiceMappingItemUI> siblings, QLanguage language) {
		this.item = item;
		this.language = language;
		// Must run before initView, because createAndBindUi is what fills the @UiField widgets
		// that initView writes to.
		initWidget(uiBinder.createAndBindUi(this));
		initView();
		initHandlers(graph, siblings);
	}

	private void initView() {
		// A null name leaves the label with whatever text the template gives it.
		if(item.getName()!=null) {
			label.setText(item.getName());
			label.setTitle(item.getName());
		}
		list.setStyleName("inputField");
        input.setStyleName("inputField");
        input.setMaxLength(100);
	}

	private void initHandlers(final MappingGraph graph, final List<ServiceMappingItemUI> siblings) {
		
		list.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				// Any option other than "new" carries a numeric id as its value, so choosing the
				// option with value "12" and text "Done" stores id 12 and name "Done" on the item.
				if(list.getValue(list.getSelectedIndex()).equals(NEW_ITEM)) {
					switchToInputMode();
				} else {
					final Integer selectedItemValue = Integer.parseInt(list.getValue(list.getSelectedIndex()));
					final String selectedItemText = list.getItemText(list.getSelectedIndex());
					switchToViewMode(selectedItemValue, selectedItemText);
				}
			}
		});
		
		list.addBlurHandler(new BlurHandler() {
			public void onBlur(BlurEvent event) {
				// With "new" selected, the blur is ignored so input mode can take over; otherwise
				// leaving the list commits whatever is selected, even if the user never changed
				// it.
				if(list.getValue(list.getSelectedIndex()).equals(NEW_ITEM))
					return;
				final Integer selectedItemValue = Integer.parseInt(list.getValue(list.getSelectedIndex()));
				final String selectedItemText = list.getItemText(list.getSelectedIndex());
				switchToViewMode(selectedItemValue, selectedItemText);
			}
		});
		
		viewPanel.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if(!graph.getAllOutcomes().isEmpty())
					switchToListMode(graph);
				else
					switchToInputMode();
			}
		});

		input.addBlurHandler(new BlurHandler() {
			public void onBlur(BlurEvent event) {
				Integer id = null;
				String name = input.getValue();
				// Empty text skips the lookup, so the item ends up with an empty name and a null
				// id.
				if(!input.getValue().isEmpty()){
					for(IdAndNameUI find : graph.getAllOutcomes()) {
						// The match trims and lowercases both sides, so typing " done " finds
						// "Done", and the stored spelling replaces the typed one.
						if(find.getName().trim().toLowerCase().equals(name.trim().toLowerCase())) {
							id = find.getId();
							name = find.getName();
							break;
						}
					}
					
					// With no match, the outcome is created before the switch to view mode, which
					// leaves the item's id null until updateId is called.
					if(id == null)
						createNew(graph);
				}
				switchToViewMode(id, name);
			}
		});
		
		//Handle enter key press when in input field. 
		input.addKeyPressHandler(new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				if(event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
					// Dropping focus fires the input's blur handler, so pressing Enter commits the
					// value the same way as clicking away.
					input.setFocus(false);
				}
			}
		});
		
		viewPanel.addMouseOverHandler(new MouseOverHandler() {
			public void onMouseOver(MouseOverEvent event) {
				deleteAnchor.setVisible(true);
			}
		});
		
		viewPanel.addMouseOutHandler(new MouseOutHandler() {
			public void onMouseOut(MouseOutEvent event) {
				deleteAnchor.setVisible(false);
			}
		});
		
		deleteAnchor.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Removes this item from the caller's list and redraws the graph.
				siblings.remove(item);
				graph.renderGraph();
			}
		});
	}

	private void switchToViewMode(Integer selectedItemValue, String selectedItemText) {
		editPanel.setVisible(false);
		viewPanel.setVisible(true);
		label.setText(selectedItemText);
		label.setTitle(selectedItemText);
		item.setName(selectedItemText);
		item.setId(selectedItemValue);
	}

	private void switchToListMode(MappingGraph graph) {
		viewPanel.setVisible(false);
		// A SimplePanel holds only one child and add throws if one is already there, so the
		// previous editor must be cleared first.
		editPanel.clear();
		editPanel.setVisible(true);
		editPanel.add(list);	
		// The options are rebuilt on each open, so the list reflects the graph's current outcomes.
		populateItems(graph);
		list.setFocus(true);
	}

	private void switchToInputMode() {
		viewPanel.setVisible(false);
		editPanel.clear();
		editPanel.setVisible(true);
		editPanel.add(input);	
		input.setFocus(true);

	}
	
	private void createNew(MappingGraph graph) {
		graph.createOutcome(input.getValue(), this);
	}
	
	public void updateId(Integer id) {
		item.setId(id);
	}

	/**
	 * Option values are outcome ids as strings, which is what the change and blur handlers parse
	 * back. The "new" entry is always added last, so the list is never empty.
	 */
	private void populateItems(MappingGraph graph) {
		list.clear();
		for(IdAndNameUI outcome : graph.getAllOutcomes()){
			list.addItem(outcome.getName(), Integer.toString(outcome.getId()));
		}
		list.addItem(language.get("label.new"), NEW_ITEM);
	}
}
