/*
 * Extends the CometD Bayeux client only so that message delivery failures get logged, and passes
 * the URL and transports unchanged to the base client.
 */
package com.raltarel.qp.notification.integration.eventhost;

import java.util.Arrays;

import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHostClient extends BayeuxClient {
	
	private  final Logger logger  = LoggerFactory.getLogger(EventHostClient.class);
		
	public EventHostClient(String url, ClientTransport transport,
			ClientTransport... transports) {
		super(url, transport, transports);
	}
	
	
	 /**
	  * Logs only the failure text at info level; the failed messages and the stack trace appear
	  * only at debug level.
	  */
	 public void onFailure(Throwable x, Message[] messages) {		
		logger.info("Messages failed " + x.getMessage());
		logger.debug("Messages failed. Reason : " + Arrays.toString(messages), x);
	}
	
	

}
