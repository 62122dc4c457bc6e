/*
 * Defines the contract between the user edit activity and its screen: the presenter methods are
 * the actions the screen can trigger, and View holds the calls the activity makes to show fetched
 * data, messages and the save button state.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.client.validatedtextinput.Validator;

import java.util.List;

public interface UserEditPresenter {

    /**
     * Extends IsWidget so the activity can place the view straight into its panel.
     */
    interface View extends IsWidget {

        void showUser(UserUI user);

        void showRoles(List<RoleUI> roles);

        void showLanguages(List<UserLanguageUI> languages);

        void showSuccessMessage(String message);

        void showErrorMessage(String message);

        void updateLoginCode(String loginCode);

        void updateBranchGroup(UserBranchGroupUI branchGroup);

		void displayQGwtException(QGwtException qGwtException);
		
        public void disableSaveButton();

        public void enableSaveButton();
    }

    void selectUser(String username);

    void getRoles();

    void updateUser(UserUI user);

    void generatePinCode(Integer userId);

    void updateGroupingUnit(String branchGroupName);

    /**
     * The returned validator yields an empty string for an acceptable username and a localized
     * error message otherwise.
     */
    Validator getUserNameValidator();

}
