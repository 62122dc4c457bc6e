/*
 * Entry point that wires navigation and page chrome at startup. It builds one client factory, an
 * activity mapper and a generated history mapper. Place handling starts with the user list as the
 * default place, then the header gets the menu and the localized application name, and the footer
 * is set up. Handling the current history comes last, so the header and footer exist before the
 * first activity is chosen from the URL or the default place.
 */
package com.raltarel.q.aaaconfig.client;

import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.raltarel.q.aaaconfig.client.place.AppPlaceHistoryMapper;
import com.raltarel.q.aaaconfig.client.place.LDAPGroupPlace;
import com.raltarel.q.aaaconfig.client.place.RolePlace;
import com.raltarel.q.aaaconfig.client.place.UserPlace;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonEntryPoint;

public class Application extends CommonEntryPoint {

	@Override
	protected void onLoad() {

		ClientFactory clientFactory = new ClientFactoryImpl();

		// Start ActivityManager for the main widget with our ActivityMapper
		ActivityMapper activityMapper = new AppActivityMapper(clientFactory);

		// Start PlaceHistoryHandler with our PlaceHistoryMapper
		PlaceHistoryMapper placeHistoryMapper = GWT
				.create(AppPlaceHistoryMapper.class);

		// Used when the URL carries no place token.
		Place startingPlace = new UserPlace(UserPlace.Action.LIST);
		PlaceHistoryHandler historyHandler = initPlaceHandling(activityMapper,
				clientFactory.getEventBus(), placeHistoryMapper,
				clientFactory.getPlaceController(), startingPlace);

		// createMenu is overridable, so a subclass can change which menu items the header shows.
		QMenuItem[] menu = createMenu(clientFactory.getLanguage());

		String applicationName = clientFactory.getLanguage().get(
				"application.userAdm");

		initHeader(clientFactory.getPlaceController(),
				clientFactory.getEventBus(), applicationName, menu, clientFactory.getLanguage());

		initFooter(clientFactory.getLanguage(), clientFactory.getEventBus());

		// Goes to place represented on URL or default place
		historyHandler.handleCurrentHistory();
	}

	/**
	 * Builds the header menu in display order: users, roles and LDAP groups. Each label is looked
	 * up in the language bundle by key.
	 */
	protected QMenuItem[] createMenu(QLanguage language) {
		QMenuItem[] menuItems = new QMenuItem[3];
		menuItems[0] = new QMenuItem(language.get("module.user"), new UserPlace(
				UserPlace.Action.LIST));
		menuItems[1] = new QMenuItem(language.get("module.role"), new RolePlace(
				RolePlace.Action.LIST));
		// The EDIT action here does not change the outcome, because the activity mapper picks the
		// LDAP activity from the place type alone.
		menuItems[2] = new QMenuItem(language.get("module.ldap"), new LDAPGroupPlace(
				LDAPGroupPlace.Action.EDIT));
		return menuItems;
	}

}
