/*
 * GWT event that carries one of two unit identifier actions: a full replacement list, or a rename
 * from an old name to a new one. Each constructor fixes the action, and dispatch calls the handler
 * method that matches it.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.GwtEvent;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

import java.util.List;

public class ServicePointUnitIdentifiersEvent extends GwtEvent<ServicePointUnitIdentifiersEventHandler> {
	
	/**
	 * Shared type key under which handlers register on the event bus and through which this event
	 * is routed to them.
	 */
	public static GwtEvent.Type<ServicePointUnitIdentifiersEventHandler> TYPE = new GwtEvent.Type<ServicePointUnitIdentifiersEventHandler>();
	private List<UnitIdentifierUI> unitIdentifiers;
	private Action action;
	private String oldName;
	private String newName;
	
	private enum Action {
		UPDATE_IDENTIFIERS,
		RENAME_IDENTIFIER
	}
	
	
	public ServicePointUnitIdentifiersEvent( final List<UnitIdentifierUI> unitIdentifiers ) {
		this.action = Action.UPDATE_IDENTIFIERS;
		this.unitIdentifiers = unitIdentifiers;
	}
	
	
	public ServicePointUnitIdentifiersEvent( final String oldName, final String newName) {
		this.action = Action.RENAME_IDENTIFIER;
		this.oldName = oldName;
		this.newName = newName;
	}
	
	
	@Override
	public GwtEvent.Type<ServicePointUnitIdentifiersEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ServicePointUnitIdentifiersEventHandler handler) {
		// The fields belonging to the other action stay null, so each branch reads only the fields
		// its own constructor set.
		switch ( action ) {
		case UPDATE_IDENTIFIERS:
			handler.updatePresentationPointUnitIdentifiers( unitIdentifiers );
			break;
		case RENAME_IDENTIFIER:
			handler.identifierRenamed( oldName, newName );
			break;
		}
	}

}
