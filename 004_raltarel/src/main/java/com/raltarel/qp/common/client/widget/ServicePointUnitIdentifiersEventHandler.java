/*
 * Callback interface for ServicePointUnitIdentifiersEvent: one method receives a replacement
 * identifier list, and the other receives a rename from old name to new name.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.EventHandler;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

import java.util.List;

public interface ServicePointUnitIdentifiersEventHandler extends EventHandler {
	
	public void updatePresentationPointUnitIdentifiers( final List<UnitIdentifierUI> unitIdentifiers );
	public void identifierRenamed( final String oldName, final String newName );

}
