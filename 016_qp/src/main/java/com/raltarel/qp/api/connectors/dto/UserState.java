/*
 * Lists the states a user can be in at a service point, from having no session to serving and
 * wrapup.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum UserState {
	NO_STARTED_USER_SESSION,
	NO_STARTED_SERVICE_POINT_SESSION,
	NO_PROFILE_SET,
	INACTIVE,
	IN_STORE_NEXT,
	CALLED,
	SERVING,
	WRAPUP,
	VISIT_NOT_CALLED
}
