/*
 * Timer body scheduled by FaultManagerBean. Each run builds a SEND_FAULT FaultEvent stamped with
 * the server time and hands it to the fault manager's handleEvent, which decides whether to
 * upload.
 */
package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFaultsTask implements SendFaultsTaskInterface {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private FaultManager faultManager;
	private TimeUtilV2 timeUtilV2=new TimeUtilV2();
	
	
	@Override
	public void run() {
		FaultEvent sendFaultsEvent = new FaultEvent();
		sendFaultsEvent.setTime(timeUtilV2.getServerTimeAsString());
		sendFaultsEvent.setEventName("SEND_FAULT");	
		try {
			faultManager.handleEvent(sendFaultsEvent);
		}catch(QException e) {
			// A QException is only logged, at debug level; other exceptions are not caught here.
			if(log.isDebugEnabled()) {
				log.debug("Could not send fault events to central: " + e.getMessage());
			}
		}
	}

	 public void setFaultManager(FaultManager faultManager) {
		this.faultManager = faultManager;
	}

}
