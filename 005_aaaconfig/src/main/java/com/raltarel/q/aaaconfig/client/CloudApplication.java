/*
 * Application variant whose header menu offers only users and roles, with no LDAP group entry.
 */
package com.raltarel.q.aaaconfig.client;

import com.raltarel.q.aaaconfig.client.place.RolePlace;
import com.raltarel.q.aaaconfig.client.place.UserPlace;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;

public class CloudApplication extends Application {

	@Override
	protected QMenuItem[] createMenu(QLanguage language) {
		// Two items instead of the parent's three; the order and keys match the parent's first
		// two.
		QMenuItem[] menuItems = new QMenuItem[2];
		menuItems[0] = new QMenuItem(language.get("module.user"), new UserPlace(
				UserPlace.Action.LIST));
		menuItems[1] = new QMenuItem(language.get("module.role"), new RolePlace(
				RolePlace.Action.LIST));
		return menuItems;
	}

}
