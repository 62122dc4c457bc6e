/*
 * Checked exception that carries only a text message.
 */
package com.raltarel.qp.notification.integration.exception;

public class DataLoadException extends Exception {
	
	public DataLoadException (String msg){
		super(msg);
	}

}
