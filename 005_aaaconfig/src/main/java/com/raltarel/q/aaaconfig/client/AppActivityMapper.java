/*
 * Chooses which screen activity runs for each navigation place. User and role places pick a list
 * or an edit activity by their action, and edit activities get the selected user name or role id.
 * An LDAP group place always gets the LDAP group activity, whatever its action. Every place also
 * fires a MenuSelectEvent on the shared bus, even one that matches nothing.
 */
package com.raltarel.q.aaaconfig.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.place.shared.Place;
import com.raltarel.q.aaaconfig.client.place.LDAPGroupPlace;
import com.raltarel.q.aaaconfig.client.place.RolePlace;
import com.raltarel.q.aaaconfig.client.place.UserPlace;
import com.raltarel.qp.common.client.CommonActivityMapper;
import com.raltarel.qp.common.client.events.MenuSelectEvent;

public class AppActivityMapper extends CommonActivityMapper {

	public static final String APPLICATION_PLACE = "usersRoles";

	public static final String USER_LIST = "users";

	public static final String USER_VIEW = "user";
	
	public static final String ROLE_LIST = "roles";

	public static final String ROLE_VIEW = "role";
	
	public static final String LDAP_GROUP = "ldap";

	private ClientFactory clientFactory;

	public AppActivityMapper(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@Override
	public Activity findActivityByPlace(Place place) {

		// Stays null when the place matches no branch, for example a user place whose action is
		// neither LIST nor EDIT.
		Activity foundActivity = null;

		if (place instanceof UserPlace) {
			UserPlace userPlace = (UserPlace) place;
			if (userPlace.getAction().equals(UserPlace.Action.LIST)) {
				foundActivity = clientFactory.createUserListActivity();
			} else if (userPlace.getAction().equals(UserPlace.Action.EDIT)) {
				foundActivity = clientFactory
						.createUserActivity(userPlace.getSelectedUserName());
			}

		} else if (place instanceof RolePlace) {
			RolePlace rolePlace = (RolePlace) place;
			if (rolePlace.getAction().equals(RolePlace.Action.LIST)) {
				foundActivity = clientFactory.createRoleListActivity();
			} else if (rolePlace.getAction().equals(RolePlace.Action.EDIT)) {
				foundActivity = clientFactory.createRoleActivity(rolePlace
						.getSelectedRoleId());
			}

		} else if (place instanceof LDAPGroupPlace) {
			foundActivity = clientFactory.createLDAPGroupActivity();
		}

		// This fires before the return for every place, matched or not.
		clientFactory.getEventBus().fireEvent(new MenuSelectEvent(place));

		return foundActivity;
	}
}
