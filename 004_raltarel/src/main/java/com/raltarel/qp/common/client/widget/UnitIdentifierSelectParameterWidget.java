/*
 * Select widget whose options are unit identifiers, each option's value being the identifier id as
 * text and its label the identifier name, kept in alphabetical order. The constructor builds a
 * list box or a label depending on write access, subscribes to the shared identifier relay, writes
 * the current selection back to the parameter, and fires a ChangedServicePointUnitIdentifiersEvent
 * when it starts with no options. When the relay delivers a new identifier list, updateOptions
 * drops options whose id has gone, adds new ids in sorted position and re-reads the selection.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnitIdentifierSelectParameterWidget extends SelectParameterWidget {
	
	private ListBox listBox;
	private Label label;
	private boolean writeAccess = false;
	private EventBus eventBus; 
	private UnitParameterUI parameter;
	private List<SelectItemUI> options;
	
	
	
	public UnitIdentifierSelectParameterWidget( UnitParameterUI parameter, EventBus eventBus, List<SelectItemUI> options, boolean writeAccess, String unitType ) {
		this.writeAccess = writeAccess;
		this.eventBus = eventBus;
		this.parameter = parameter;
		this.options = options;
		
		if ( writeAccess ) {
			listBox = new ListBox( parameter.isMultiSelect() );
			listBox.setStyleName( "inputfield" );
			setupWriteable( parameter, eventBus, options, unitType );
		} else {
			setupReadable( parameter.getValue() );
		}
		
		setupUpdatedUnitIdentifiersHandler();
		setupListBoxOnChangeEventHandler( parameter );
		updateValue( parameter, true );
		requestServicePointUnitIdentifiersIfRequired( options );
	}
	
	

	private void requestServicePointUnitIdentifiersIfRequired( final List<SelectItemUI> options ) {
		// An empty options list is what triggers the request for identifiers on the bus.
		if ( options.size() < 1 ) {
			eventBus.fireEvent( new ChangedServicePointUnitIdentifiersEvent() );
		}
	}
	
	
	
	private void setupReadable( String value ) {
		label =  new Label( value );
	}


	private void setupUpdatedUnitIdentifiersHandler() {
		ServicePointUnitIdentifiersEventHandlerSingleton identifierEventHandler = ServicePointUnitIdentifiersEventHandlerSingleton.getInstance();
		identifierEventHandler.initHandlerIfRequired( eventBus );
		identifierEventHandler.addSubscriber( this );
	}
	
	
	
	
	
	protected void updateOptions( final List<UnitIdentifierUI> unitIdentifiers ) {
		// Removal runs first and compares ids as strings; ids not yet present are then added, so
		// options {1,2} with a new list {2,3} end as {2,3}.
		removeMissingIdentifiers( unitIdentifiers );
		addNewIdentifiers( unitIdentifiers );
		updateValue( parameter, true );
	}
	
	


	private void addNewIdentifiers( final List<UnitIdentifierUI> unitIdentifiers ) {
		final List<Integer> optionValues = getOptionValues( options );
		for ( UnitIdentifierUI identifierItem : unitIdentifiers ) {
			// Integer ids are compared against the parsed option values, and option values that
			// are not numbers are dropped by getOptionValues and never match.
			if ( !optionValues.contains( identifierItem.getId() ) ) {
				addUnitIdentifierSelectItem( options, identifierItem );
			}
		}
	}
	
	
	
	private void addUnitIdentifierSelectItem( final List<SelectItemUI> options, final UnitIdentifierUI unitIdentifier ) {
		String identifierId = unitIdentifier.getId().toString();
		SelectItemUI optionItem = new SelectItemUI( unitIdentifier.getName(), identifierId );
		// The option goes into both the options list and the list box so that the two stay
		// aligned.
		options.add( optionItem );
		this.addItem( unitIdentifier.getName(), identifierId );
	}
	
	


	private void removeMissingIdentifiers( final List<UnitIdentifierUI> unitIdentifiers ) {
    	final List<String> identifierValues = getUnitIdentifierValues( unitIdentifiers );
    	final Iterator<SelectItemUI> iterator = options.iterator();
    	while ( iterator.hasNext() ) {
    		final SelectItemUI selectItem = iterator.next();
    		if ( !identifierValues.contains( selectItem.getValue() ) ) {
    			// Iterator.remove deletes from options during the loop without raising
    			// ConcurrentModificationException.
    			iterator.remove();
    		}
    	}
    	deleteAllRowsNotMatchingValues( identifierValues );
	}


	private List<Integer> getOptionValues(final List<SelectItemUI> options) {
		List<Integer> values = new ArrayList<Integer>();
		
		for ( SelectItemUI item : options ) {
			try {
				values.add( Integer.parseInt( item.getValue() ) );
			} catch ( NumberFormatException nfe ) {
				//empty catch to filter out non numbers
			}
		}
		
		return values;
	}
	
	
	private List<String> getUnitIdentifierValues(final List<UnitIdentifierUI> unitIdentifiers) {
		List<String> values = new ArrayList<String>();
		
		for ( UnitIdentifierUI identifierItem : unitIdentifiers ) {
			values.add( identifierItem.getId().toString() );
		}
		
		return values;
	}


	@Override
	public ListBox getListBox() {
		return listBox;
	}


	@Override
	public Label getLabel() {
		return label;
	}


	@Override
	public boolean isWriteAccess() {
		return writeAccess;
	}


	@Override
	public boolean isAddItemsSorted() {
		// Always sorted, so addItem inserts by name and renamed items are repositioned.
		return true;
	}


	@Override
	public List<SelectItemUI> getOptions() {
		return options;
	}
	

}
