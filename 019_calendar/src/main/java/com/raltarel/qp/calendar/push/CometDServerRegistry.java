/*
 * Bridges the CometD listener into Spring: the bean is registered under the name Initializer
 * expects, and getCometDServer returns null until Initializer has set it.
 */
package com.raltarel.qp.calendar.push;

import org.springframework.stereotype.Component;

/**
 * Holds the CometD server for Spring beans. Initializer sets it once the CometD servlet has
 * started.
 */
@Component(Initializer.COMET_D_SERVER_REGISTRY_BEAN_NAME)
public class CometDServerRegistry {

	private CometDServer cometDServer;

	public CometDServer getCometDServer() {
		return cometDServer;
	}

	public void setCometDServer(CometDServer cometDServer) {
		this.cometDServer = cometDServer;
	}
}
