/*
 * Checked exception that carries any failure of a widget server call, usually wrapping the
 * underlying cause.
 */
package com.raltarel.qp.core.widget.connector;

/**
 * A failed call to the Wookie server; the cause tells what went wrong.
 */
public class WookieConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public WookieConnectorException(String message, Throwable cause) {
		// The cause may be null, as when getWidget finds no matching widget.
		super(message, cause);
	}
}
