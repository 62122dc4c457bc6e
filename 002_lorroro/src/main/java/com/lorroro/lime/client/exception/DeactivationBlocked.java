/*
 * A checked LorroroException that can be built with or without a message, but takes no cause.
 */
package com.lorroro.lime.client.exception;

public class DeactivationBlocked extends LorroroException {

	private static final long serialVersionUID = -9101918176976578190L;

	public DeactivationBlocked(String msg){
		super(msg);
	}
	
	public DeactivationBlocked(){
		super();
	}
}
