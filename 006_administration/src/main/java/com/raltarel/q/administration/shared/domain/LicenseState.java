/*
 * Three license states, GWT-serializable so they can pass through RPC.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum LicenseState implements IsSerializable {
	NONE, AWAITING, SINGLE
}
