/*
 * GWT event announcing that a unit was added or deleted; it carries the unit id and, for
 * additions, the unit's name and type. dispatch calls unitAdded for ADDED and unitDeleted for any
 * other action.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.GwtEvent;

public class UnitChangeEvent extends GwtEvent<UnitChangeEventHandler> {
	
	public static GwtEvent.Type<UnitChangeEventHandler> TYPE = new GwtEvent.Type<UnitChangeEventHandler>();
	private Action action;
	private int unitId;
	private String unitName;
	private String unitType;
    
	@Override
	public Type<UnitChangeEventHandler> getAssociatedType() {
		return TYPE;
	}
	
	
	public enum Action { ADDED, DELETED }

	/**
	 * Sets only the action and id, so name and type remain null.
	 */
	public UnitChangeEvent( final Action action, final int unitId ) {
		this.action = action;
		this.unitId = unitId;
	}
	
	public UnitChangeEvent( final Action action, final int unitId, final String unitName, final String unitType ) {
		this.action = action;
		this.unitId = unitId;
		this.unitName = unitName;
		this.unitType = unitType;
	}
	
	
	@Override
	protected void dispatch(UnitChangeEventHandler handler) {
		if ( action.equals( Action.ADDED ) ) {
			handler.unitAdded( unitId, unitName, unitType );
		} else {
			handler.unitDeleted( unitId );
		}
	}

}
