/*
 * Contract between the user list activity and its view: the presenter handles server loads,
 * counts, deletions and navigation, while View only displays rows, a total count and status
 * messages.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;

import java.util.List;

public interface UserListPresenter {
	
	
	public interface View extends IsWidget {
		/**
		 * start is the absolute index of the first row in userlist within the full filtered list.
		 */
		void updateUserList(Integer start, List<TinyUserUI> userlist);
		void showSuccessMessage(String messgae);
		void showErrorMessage(String message);
		void updateUserCount(Long result);
	}
		
	void getUsers();
	void getUsers(String filter, String orderByField, Boolean orderAscending, Integer from, Integer to);
	void getUserCount(String filter);
	void showSelectedUser(String username);
	void deleteUser(String username, String filter, String orderByField, Boolean orderAscending, Integer from, Integer to);
	void createNewUser();
}
