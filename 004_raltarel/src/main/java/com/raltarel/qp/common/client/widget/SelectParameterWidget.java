/*
 * Abstract base for parameter widgets that offer a list of select options, showing an editable
 * ListBox when write access is granted and a Label otherwise. Subclasses supply the list box,
 * label, options and sorting flag. setupWriteable fills the box from the options and preselects
 * the parameter's comma-separated values, and updateValue writes the selection back into the
 * parameter. The add, rename and delete helpers keep the visible list and the options list in
 * step, inserting alphabetically when isAddItemsSorted is true.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.UnitParameterValidator;

import java.util.List;

public abstract class SelectParameterWidget {
	
	abstract public ListBox getListBox();
	abstract public Label getLabel();
	abstract public boolean isWriteAccess();
	abstract public boolean isAddItemsSorted();
	abstract public List<SelectItemUI> getOptions();
	
	public Widget asWidget() {
		if ( isWriteAccess() ) {
			return this.getListBox();
		}
		return this.getLabel();
	}
	
	
	//Fill content after getListBox() populated with list box
	protected void setupWriteable( final UnitParameterUI parameter, EventBus eventBus, List<SelectItemUI> options, String unitType ) {
		final ListBox listBox = this.getListBox();
		
		if (parameter.isMandatory()) {
			listBox.addStyleName("mandatory");
		}
		// A null value means nothing is preselected; otherwise "3,7" splits into {"3","7"}, and
		// each option whose value equals one of these is selected.
		final String[] values = parameter.getValue() == null ? new String[0] : parameter.getValue().split(",");
		for (final SelectItemUI selectitem: options) {
			// The returned index is where the item actually landed, which differs from the loop
			// position when items are inserted sorted, so selection must use it.
			final int addedIndex = addItem(selectitem.getLabel(), selectitem.getValue());
			for (String value: values)
				if (value.equals(selectitem.getValue())) {
					listBox.setItemSelected(addedIndex, true);
				}
		}
	}
	
	
	protected int addItem(final String text, final String value) {
		if( isAddItemsSorted() ) {
			return addItemSortedByText( text, value );
		} else {
			getListBox().addItem( text, value );
			// Unsorted items are appended, so the new item is always the last one.
			return getListBox().getItemCount() - 1;
		}
	}
	
	
	protected void updateValue( UnitParameterUI param, boolean validate ) {
		final ListBox widget = this.getListBox();
		if (param.isMultiSelect()) {
			//Join the selected values comma separated
			final StringBuilder buf = new StringBuilder();
			for (int i = 0; i < widget.getItemCount(); i++) {
				if (widget.isItemSelected(i)) {
					buf.append(widget.getValue(i)).append(",");
				}
			}
			// Selected values 2 and 5 build "2,5," and the trailing comma is trimmed to give
			// "2,5"; with nothing selected the value becomes the empty string.
			if (buf.length() > 0) buf.setLength(buf.length() - 1);
			if(validate) {
				UnitParameterValidator.performMandatoryValidation(buf.toString(), widget, param);
			}
			param.setValue(buf.toString());
		} else { 
		//A selected value is only stored if it passes validation.
			final int selectedIndex = widget.getSelectedIndex();
			if ( selectedIndex != -1 ) {
				String selectedValue = widget.getValue(selectedIndex);
				if ( UnitParameterValidator.performMandatoryValidation(selectedValue, widget, param)) {
					param.setValue(selectedValue);
				}
			} else {
				if ( validate ) {
					UnitParameterValidator.performMandatoryValidation(null, widget, param);
				}
				// In single-select mode with no selection, the parameter stores "-1".
				param.setValue("-1");
			}
		}
	}

	
	
	
    protected void deleteItemByValue( int value, List<SelectItemUI> options) {
    	final ListBox listBox = this.getListBox();
    	for (int i = 0; i < listBox.getItemCount(); i++) {
    		// Values are compared as strings, so option value "5" matches id 5 but "05" does not;
    		// only the first match is removed from the list box and from the options list.
    		if (listBox.getValue(i).equals(Integer.toString(value))) {
    			listBox.removeItem(i);
    			break;
    		}
    	}

    	for (SelectItemUI selectedItem: options) {
    		if (selectedItem.getValue().equals(Integer.toString(value))) {
    			options.remove( selectedItem );
    			break;
    		}
    	}
    }
    
    
    
    protected void deleteAllRowsNotMatchingValues(List<String> values) {
    	final ListBox listBox = this.getListBox();
    	// Iterates backwards so that removing an item does not shift the indexes still to be
    	// visited.
    	for (int i = listBox.getItemCount() - 1; i >= 0 ; i--) {
    		if (!values.contains(listBox.getValue(i))) {
    			listBox.removeItem(i);
    		}
    	}
    }
    
    
    
    
	protected void renameListBoxItemSorted( final int itemIndex, final String newText ) {
		final ListBox listBox = this.getListBox();
		final String itemValue = listBox.getValue( itemIndex );
		// A renamed item reaches its sorted position by being removed and reinserted, and the
		// selection flag is captured first because removal discards it.
		final boolean isSelected = listBox.isItemSelected(itemIndex);
		listBox.removeItem( itemIndex );
		final int newIndex = addItemSortedByText( newText, itemValue );
		if ( isSelected ) {
			listBox.setItemSelected(newIndex, true);
		}
	}
	
	
	
	
	protected void setupListBoxOnChangeEventHandler(final UnitParameterUI parameter) {
		getListBox().addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				updateValue( parameter, true );
			}
		});
	}
	
	

	
	
	
	protected int addItemSortedByText(final String text, final String value) {
		int items = getListBox().getItemCount(); 
	    int i = 0; 
	    for (; i < items; i++){ 
	    	String textItem = getListBox().getItemText(i);
	    	// Finds the first item whose text sorts at or after the new text, using case-sensitive
	    	// String.compareTo; inserting "Beta" into [Alpha, Gamma] stops at index 1, and if no
	    	// item qualifies, i equals the item count and the item is appended.
	    	if (textItem.compareTo(text) >= 0){ 
	    		break;
	    	} 
	    } 
	    getListBox().insertItem(text,value,i);
	    return i;
	}
	
	
	
	
	protected void renameOptionLabel( String oldName, String newName ) {
		final ListBox listBox = this.getListBox();
    	for (int i = 0; i < listBox.getItemCount(); i++) {
    		// Each item whose text equals oldName is renamed; in sorted mode it is reinserted at
    		// its new alphabetical position.
    		if (listBox.getItemText(i).equals(oldName)) {
    			if (isAddItemsSorted()) {
    				renameListBoxItemSorted(i, newName);
    			} else {
    				listBox.setItemText(i, newName);
    			}
    		}
    	}
    	// Option labels are renamed as well, so the options list matches the list box.
    	for (SelectItemUI optionItem: this.getOptions()) {
    		if (oldName.equals(optionItem.getLabel())) {
    			optionItem.setLabel(newName);
    		}
    	}
	}

}
