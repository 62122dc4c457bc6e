package org.jboss;

import com.raltarel.qp.notification.integration.sms.Bootstrap;

public class Main {

	/**
	 * @param args the first element is passed on to the service bootstrap
	 */
	public static void main(String[] args) {
		// Only the first argument is used; with no arguments this throws
		// ArrayIndexOutOfBoundsException.
		Bootstrap.startService(args[0]);
	}

}
