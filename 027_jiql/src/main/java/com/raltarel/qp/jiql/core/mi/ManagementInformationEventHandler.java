package com.raltarel.qp.jiql.core.mi;

import com.raltarel.qp.api.event.Event;

/**
 * Service for receiving and handling events that are needed to provide Management Information data.
 */
public interface ManagementInformationEventHandler {

	/**
	 * Handles a CFM event.
	 * @param event the event to handle
	 */
	public void handleCfmEvent(Event event);

}
