/*
 * Drives the user edit screen by calling the user and role RPC services and handing each result to
 * the View, or showing an error on the View when a call fails. setView must be called before
 * onStart, which shows the view and starts an asynchronous fetch of the username pattern that
 * getUserNameValidator checks input against. Saving goes through updateUser, which on success
 * reloads the user via selectUser, so getUser's callback re-enables the save button. Each RPC
 * reply lands in its own callback, so results can reach the view in any order.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.aaaconfig.client.rpc.RoleRpcAsync;
import com.raltarel.q.aaaconfig.client.rpc.UserRpcAsync;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserValidationPatternUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.validatedtextinput.Validator;

import java.util.List;

public class UserEditActivity extends CommonActivity implements UserEditPresenter {

    private View view;
    private UserRpcAsync userRpc;
    private RoleRpcAsync roleRpc;
    private QLanguage language;
    /**
     * Fallback username rule, used until the server pattern arrives or when fetching it fails: the
     * lookaheads require at least four characters and at least one lowercase letter, so "abcd" and
     * "Ab12" pass while "abc" (too short) and "ABCD" (no lowercase) fail.
     */
    private String validationPattern = "^.*(?=.{4,})(?=.*[a-z]).*$";
    /**
     * Null until the pattern callback runs; the validator treats null as the default rule.
     */
    private UserValidationPatternUI usernameValidationPattern;

    public UserEditActivity(UserRpcAsync userRpc, RoleRpcAsync roleRpc, QLanguage language) {
        this.userRpc = userRpc;
        this.roleRpc = roleRpc;
        this.language = language;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        // Only starts the request; the view is shown at once without waiting for the reply.
        getUserNameValidationPattern();

        // Relies on setView having been called first, since view is used directly here.
        panel.setWidget(view);
        view.enableSaveButton();
    }

    public void setView(UserEditPresenter.View view) {
        this.view = view;
    }

    @Override
    public void selectUser(String username) {
        // The user and language requests are independent and may complete in either order.
        getUser(username);
        getLanguages();
    }

    public void getUserNameValidationPattern() {
        AsyncCallback<UserValidationPatternUI> callback = new CommonAsyncCallback<UserValidationPatternUI>() {

            @Override
            public void onError(Throwable caught) {
                // On failure a local pattern object is built from the default string and flagged
                // as default, so the validator reports the default-rule message rather than the
                // custom one.
                view.showErrorMessage("Failed to read username validation pattern from server. Using defalt values");
                usernameValidationPattern = new UserValidationPatternUI();
                usernameValidationPattern.setValidationPattern(validationPattern);
                usernameValidationPattern.setIsDefault(true);
            }

            @Override
            public void onSuccess(UserValidationPatternUI result) {
                UserEditActivity.this.usernameValidationPattern = result;
            }
        };

        userRpc.getUserValidationPattern(callback);
    }

    public void getUser(String username) {
        AsyncCallback<UserUI> callback = new CommonAsyncCallback<UserUI>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
                // Re-enabled on failure as well as success, so the form stays usable after a
                // failed load.
                view.enableSaveButton();
            }

            @Override
            public void onSuccess(UserUI user) {
                view.showUser(user);
                view.enableSaveButton();
            }
        };
        userRpc.getUser(username, callback);
    }

    @Override
    public void updateUser(UserUI user) {
        AsyncCallback<String> callback = new CommonAsyncCallback<String>() {

            @Override
            public void onError(Throwable caught) {
                if("user.userdata.validation.failure".equals(caught.getMessage())) {
                    // validation failures arrive as a QGwtException carrying this message key
                    view.displayQGwtException((QGwtException) caught);
                }
                else {
                    // Any other failure shows only its message; in both branches the button is
                    // re-enabled so the user can retry.
                    view.showErrorMessage(caught.getMessage());
                }
                
                view.enableSaveButton();
            }

            @Override
            public void onSuccess(String updatedUserName) {
                view.showSuccessMessage("label.userUpdatedSuccessfully");
                // Reloads with the name returned by the server, which refreshes the user and the
                // language list and, through getUser, re-enables the save button.
                selectUser(updatedUserName);
            }
        };
        userRpc.updateUser(user, callback);
    }

    @Override
    public void getRoles() {
        AsyncCallback<List<RoleUI>> callback = new CommonAsyncCallback<List<RoleUI>>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<RoleUI> roles) {
                view.showRoles(roles);
            }
        };
        roleRpc.getCurrentUserRoles(callback);
    }

    public void getLanguages() {
        AsyncCallback<List<UserLanguageUI>> callback = new CommonAsyncCallback<List<UserLanguageUI>>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());

            }

            @Override
            public void onSuccess(List<UserLanguageUI> languages) {
                view.showLanguages(languages);
            }
        };
        userRpc.getUserLanguages(callback);
    }

    @Override
    public void generatePinCode(Integer userId) {
        AsyncCallback<Integer> callback = new CommonAsyncCallback<Integer>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(Integer generatedPin) {
                // Converts the numeric PIN to its decimal text for display.
                view.updateLoginCode(Integer.toString(generatedPin));
            }
        };
        userRpc.generatePinCode(userId, callback);
    }

    @Override
    public void updateGroupingUnit(String branchGroupName) {
        AsyncCallback<UserBranchGroupUI> callback = new CommonAsyncCallback<UserBranchGroupUI>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(UserBranchGroupUI branchGroup) {
                view.updateBranchGroup(branchGroup);
            }
        };
        // The branch group is looked up by its name, and the whole object is handed to the view.
        userRpc.getBranchGroup(branchGroupName, callback);
    }

    @Override
    public Validator getUserNameValidator() {
        Validator nameValidator = new Validator() {

            @Override
            public String validate(String userName) {
                String errors = "";
                // Reads the field once so the pattern and the default flag come from the same
                // object; null means no reply has arrived yet, so the default rule and default
                // message apply.
                UserValidationPatternUI current = usernameValidationPattern;
                String pattern = current == null ? validationPattern : current.getValidationPattern();
                boolean isDefault = current == null || current.getIsDefault();

                // Null or empty input always fails; otherwise String.matches requires the whole
                // name to fit the pattern. An empty result means valid, and the message key chosen
                // depends on whether the rule in force is the default.
                if (userName == null || userName.length() == 0 || !userName.matches(pattern) ) {
                    if(isDefault) {
                        errors = language.get("error.username.regexp.default");
                    }
                    else {
                        errors = language.get("error.username.regexp.custom");                        
                    }
                }
                return errors;
            }
        };
        return nameValidator;
    }

}
