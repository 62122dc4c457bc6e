/*
 * Contract for the single object that hands out shared services and builds activities. It supplies
 * the event bus, the place controller, the language and the validator factory, activity factories
 * for each screen, and the async RPC proxies those activities call.
 */
package com.raltarel.q.aaaconfig.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.aaaconfig.client.roles.RoleEditActivity;
import com.raltarel.q.aaaconfig.client.roles.RoleListActivity;
import com.raltarel.q.aaaconfig.client.rpc.LDAPGroupRpcAsync;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpcAsync;
import com.raltarel.q.aaaconfig.client.rpc.UserRpcAsync;
import com.raltarel.q.aaaconfig.client.users.UserEditActivity;
import com.raltarel.q.aaaconfig.client.users.UserListActivity;
import com.raltarel.q.common.gwt.language.QLanguage;

import javax.validation.ValidatorFactory;

public interface ClientFactory {
	EventBus getEventBus();

	PlaceController getPlaceController();
	
	QLanguage getLanguage();

	ValidatorFactory getValidatorFactory();

	UserListActivity createUserListActivity();

	/**
	 * Receives the user name carried by a user EDIT place.
	 */
	UserEditActivity createUserActivity(String selectedName);
	
	RoleListActivity createRoleListActivity();

	/**
	 * Receives the role id carried by a role EDIT place.
	 */
	RoleEditActivity createRoleActivity(Integer selectedId);

	/**
	 * Typed only as Activity, unlike the other factories.
	 */
	Activity createLDAPGroupActivity();

	UserRpcAsync getUserService();
	
	RoleRpcAsync getRoleService();
	
	LDAPGroupRpcAsync getLDAPService();
}
