/*
 * Builds each screen by pairing a new activity with a new view. The view takes the activity as its
 * presenter, and the activity then gets the view through setView. The event bus, place controller
 * and language are static, so every instance shares them. The activity mapper's menu events and
 * navigation therefore run over one bus. RPC proxies are created through GWT.create on every
 * getter call, and each activity gets its proxies when it is built.
 */
package com.raltarel.q.aaaconfig.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.raltarel.q.aaaconfig.client.ldap.LDAPGroupActivity;
import com.raltarel.q.aaaconfig.client.ldap.LDAPGroupPresenter;
import com.raltarel.q.aaaconfig.client.ldap.LDAPGroupView;
import com.raltarel.q.aaaconfig.client.roles.RoleEditActivity;
import com.raltarel.q.aaaconfig.client.roles.RoleEditPresenter;
import com.raltarel.q.aaaconfig.client.roles.RoleEditView;
import com.raltarel.q.aaaconfig.client.roles.RoleListActivity;
import com.raltarel.q.aaaconfig.client.roles.RoleListPresenter;
import com.raltarel.q.aaaconfig.client.roles.RoleListView;
import com.raltarel.q.aaaconfig.client.rpc.LDAPGroupRpc;
import com.raltarel.q.aaaconfig.client.rpc.LDAPGroupRpcAsync;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpc;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpcAsync;
import com.raltarel.q.aaaconfig.client.rpc.UserRpc;
import com.raltarel.q.aaaconfig.client.rpc.UserRpcAsync;
import com.raltarel.q.aaaconfig.client.users.UserEditActivity;
import com.raltarel.q.aaaconfig.client.users.UserEditPresenter;
import com.raltarel.q.aaaconfig.client.users.UserEditView;
import com.raltarel.q.aaaconfig.client.users.UserListActivity;
import com.raltarel.q.aaaconfig.client.users.UserListPresenter;
import com.raltarel.q.aaaconfig.client.users.UserListView;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

public class ClientFactoryImpl implements ClientFactory {

	private static final EventBus eventBus = new SimpleEventBus();

	/**
	 * The controller is bound to the same static bus, so place changes and menu events travel on
	 * one bus.
	 */
	private static final PlaceController placeController = new PlaceController(eventBus);
	
	private static final QLanguage language = new QBundleLanguage();

	/**
	 * Unlike the static fields, this is built once for each factory instance.
	 */
	private ValidatorFactory validatorFactory = Validation.byDefaultProvider().configure()
			.buildValidatorFactory();

	public ClientFactoryImpl() {
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public PlaceController getPlaceController() {
		return placeController;
	}

	public UserListActivity createUserListActivity() {

		// The list activity gets the place controller so it can navigate, for example to an edit
		// place.
		UserListActivity activity = new UserListActivity(getUserService(),
				getPlaceController());
		UserListPresenter.View view = new UserListView(activity, getLanguage());
		activity.setView(view);

		return activity;
	}

	public UserEditActivity createUserActivity(String selectedName) {
		// Gets both the user and role services, plus the language instead of a place controller.
		UserEditActivity activity = new UserEditActivity(getUserService(),
				 getRoleService(), getLanguage());
		UserEditPresenter.View view = new UserEditView(activity, getLanguage());
		activity.setView(view);
		// The user is selected only after setView, so the activity already has a view when
		// selection happens.
		activity.selectUser(selectedName);
		return activity;
	}
	
	public RoleListActivity createRoleListActivity() {

		RoleListActivity activity = new RoleListActivity(getRoleService(),
				getPlaceController());
		RoleListPresenter.View view = new RoleListView(activity, getLanguage());
		activity.setView(view);

		return activity;
	}

	public RoleEditActivity createRoleActivity(Integer selectedId) {
		// Gets only the role service and the place controller, not the language.
		RoleEditActivity activity = new RoleEditActivity(getRoleService(), getPlaceController());
		RoleEditPresenter.View view = new RoleEditView(activity, getLanguage());
		activity.setView(view);
		// Unlike the user screen, the selected role id goes to the view, not the activity.
		view.setSelectedRole(selectedId);
		return activity;
	}
	
	public Activity createLDAPGroupActivity() {
		LDAPGroupActivity activity = new LDAPGroupActivity(getLDAPService());
		LDAPGroupPresenter.View view = new LDAPGroupView(activity, getLanguage());
		// setView on this activity also starts the three RPCs that load its mapping options.
		activity.setView(view);
		return activity;
	}

	public UserRpcAsync getUserService() {
		// A call to GWT.create is made each time this getter runs.
		return GWT.create(UserRpc.class);
	}

	public RoleRpcAsync getRoleService() {
		return GWT.create(RoleRpc.class);
	}
	
	public LDAPGroupRpcAsync getLDAPService(){
		return GWT.create(LDAPGroupRpc.class);
	}

	public QLanguage getLanguage() {
		return language;
	}

	@Override
	public ValidatorFactory getValidatorFactory() {
		return validatorFactory;
	}

}
