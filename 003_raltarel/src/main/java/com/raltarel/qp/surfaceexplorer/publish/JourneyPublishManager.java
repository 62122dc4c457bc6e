package com.raltarel.qp.surfaceexplorer.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Interface for the Journey manager. The journey manager sends the computes
 * data and broadcast it.
 */
@Local
public interface JourneyPublishManager {

	/**
	 * Event handlers return nothing; only the schedules command returns a result to the caller.
	 */
	void handleEvtJourneyDelete(Event event) throws QException;

	QPResult handleCmdJourneySchedulesGet(Command command) throws QException;

	void handleEvtJourneyUpdate(Event event) throws QException;

	void handleEvtJourneySchedulesUpdate(Event event) throws QException;

}
