/*
 * Builds the label and two text boxes that edit one unit identifier's name and logic id, keeping
 * the identifier object updated as values change. A name change fires a rename
 * ServicePointUnitIdentifiersEvent carrying the old and new names before the new name is stored,
 * so subscribed select widgets can relabel their options. A logic id change is parsed and stored,
 * and the box gets the error class unless the value is a whole number from 1 to 9999.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

public class UnitIdentifierRow {
	
	protected Label label;
	protected TextBox nameBox;
	protected TextBox logicIdBox;
	private EventBus eventBus;
	/**
	 * Logic ids at or below this value count as invalid, so valid ids run from 1 to MAX_LOGIC_ID
	 * inclusive.
	 */
	private static final int INVALID_LOGIC_ID = 0;
	private static final int MAX_LOGIC_ID = 9999;
	private static final String CSS_CLASS_ERROR = "errmsg";
	
	
	public UnitIdentifierRow( final UnitIdentifierUI unitIdentiferUI, final EventBus eventBus ) {
		this.eventBus = eventBus;
		
		nameBox = new TextBox();
		logicIdBox = new TextBox();
		label = new Label();
		
		label.setText( unitIdentiferUI.getLabel() );
		label.setTitle( unitIdentiferUI.getDescription() );
		
		setupComponents( unitIdentiferUI );
		setupEventHandlers( unitIdentiferUI );
		applyStyling();
	}
	
	
	private void setupEventHandlers( final UnitIdentifierUI unitIdentiferUI ) {
		nameBox.addValueChangeHandler( new NameValueChangeHandler( unitIdentiferUI ) );
		logicIdBox.addValueChangeHandler( new LogicIdValueChangeHandler( unitIdentiferUI ) );
	}
	
	
	private void setupComponents( final UnitIdentifierUI unitIdentiferUI ) {
		nameBox.setValue( unitIdentiferUI.getName() );
		logicIdBox.setValue( unitIdentiferUI.getLogicId().toString() );
		// An existing id of zero or below is flagged as an error as soon as the row is built.
		if ( unitIdentiferUI.getLogicId() <= INVALID_LOGIC_ID ) {
			logicIdBox.getElement().addClassName( CSS_CLASS_ERROR );
		}
	}
	
	
	private void applyStyling() {
		nameBox.getElement().addClassName( "unit-name" );
		nameBox.getElement().addClassName("mandatory");
		logicIdBox.getElement().addClassName( "unit-logic-id" );
	}
	
	
	private class NameValueChangeHandler implements ValueChangeHandler<String> {
		private UnitIdentifierUI unitIdentiferUI;

		public NameValueChangeHandler(final UnitIdentifierUI unitIdentiferUI) {
			this.unitIdentiferUI = unitIdentiferUI;
		}
		
		@Override
		public void onValueChange(ValueChangeEvent<String> event) {
			// The old name must be read before setName, because listeners use it to find the label
			// to replace; renaming "North" to "South" makes select widgets relabel their "North"
			// options.
			final String oldName = unitIdentiferUI.getName();
			final String newName = event.getValue();
			eventBus.fireEvent( new ServicePointUnitIdentifiersEvent( oldName, newName ) );
			unitIdentiferUI.setName( event.getValue() );
		}
	
	}
	
	
	
	private class LogicIdValueChangeHandler implements ValueChangeHandler<String> {
		private UnitIdentifierUI unitIdentiferUI;

		public LogicIdValueChangeHandler(final UnitIdentifierUI unitIdentiferUI) {
			this.unitIdentiferUI = unitIdentiferUI;
		}

		@Override
		public void onValueChange(ValueChangeEvent<String> event) {
			
			// Starts at the invalid value, so unparseable text such as "12a" stores 0.
			int intVal = 0; //default invalid value
			
			try {
				intVal = Integer.parseInt( event.getValue() );
				final boolean isValidLogicId = intVal > INVALID_LOGIC_ID && intVal <= MAX_LOGIC_ID;
				
				if (  isValidLogicId ) {
					logicIdBox.getElement().removeClassName( CSS_CLASS_ERROR );
				} else {
					logicIdBox.getElement().addClassName( CSS_CLASS_ERROR );
				}
				
			} catch ( NumberFormatException e) {
				//String not convertible to valid integer
				logicIdBox.getElement().addClassName( CSS_CLASS_ERROR );
			}
			
			// The value is stored even when it is out of range; for example, 10000 is saved while
			// the error class is shown.
			unitIdentiferUI.setLogicId( intVal );
		}
	}
	



	public Label getLabel() {
		return label;
	}

	public TextBox getNameBox() {
		return nameBox;
	}

	public TextBox getLogicIdBox() {
		return logicIdBox;
	}

}
