/*
 * Callback interface for UnitChangeEvent that receives the id, name and type of an added unit, or
 * the id of a deleted one.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.EventHandler;

public interface UnitChangeEventHandler extends EventHandler {
	
	public void unitAdded( final int unitId, final String unitName, final String unitType );
	public void unitDeleted( final int unitId );

}
