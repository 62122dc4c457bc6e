package com.raltarel.qp.core.stat;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.exception.QException;

/**
 * Interface for handling an StatManager
 */
public interface StatManager extends CommonManager{
	
	public Result handleCommand(Command command) throws QException;

	/**
	 * The method will be called when a event has been delivered to the event manager interface.<br>
	 * The event captured must be handled so state on this client or the context are correct.
	 * <br>
	 * @param event RaltaRelPlatform event
	 */
	@Override
	public void handleEvent(Event event);
	
	/**
	 * Called every minute by StatDataSendManagerBean once it is activated. A thrown exception is
	 * only logged there, and the next minute calls this again.
	 */
	public void sendStatMessages() throws QException;
}
