/*
 * Drives the user list screen: it fetches users and a user count from the user RPC service, pushes
 * the results into the View, and turns selections into place changes. setView must be called
 * before onStart, which shows the view and then requests an unfiltered count and rows 0 to 50.
 * Every successful load stores the returned page in userlist and hands it to the view along with
 * the index the page starts at. A delete reloads the count and the page using the caller's filter,
 * sort and range.
 */
package com.raltarel.q.aaaconfig.client.users;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.aaaconfig.client.place.UserPlace;
import com.raltarel.q.aaaconfig.client.rpc.UserRpcAsync;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class UserListActivity extends CommonActivity implements UserListPresenter {

    private View view;
    private UserRpcAsync userRpc;
    private PlaceController placeController;
    /**
     * Holds the most recent page returned by either getUsers variant; each success replaces it
     * rather than merging into it.
     */
    private List<TinyUserUI> userlist;
    

    public UserListActivity(UserRpcAsync userRpc, PlaceController placeController) {
        this.userRpc = userRpc;
        this.placeController = placeController;
    }

    @Override
    public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(view);
        // Count and rows are two independent async requests, so either reply can reach the view
        // first.
        getUserCount(null);
        getUsers();

    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void showSelectedUser(String username) {
        placeController.goTo(new UserPlace(UserPlace.Action.EDIT, username));
    }

    @Override
    public void createNewUser() {
        placeController.goTo(new UserPlace(UserPlace.Action.EDIT));
    }

    @Override
    public void getUsers() {
        AsyncCallback<List<TinyUserUI>> callback = new CommonAsyncCallback<List<TinyUserUI>>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<TinyUserUI> users) {
                userlist = users;
                // Rows always go to position 0, so this load fills the table from its first row.
                view.updateUserList(0, userlist);
            }
        };
        // Null filter, sort field and direction ask for no filtering or ordering, for the range 0
        // to 50.
        userRpc.getUsers(null, null, null, 0, 50, callback);

    }

    @Override
    public void getUserCount(String filter) {
        AsyncCallback<Long> callback = new CommonAsyncCallback<Long>() {

            @Override
            public void onError(Throwable caught) {
                // no need to print anything, view will display nothing anyway
            }

            @Override
            public void onSuccess(Long result) {
                view.updateUserCount(result);
            }
        };
        userRpc.getUserCount(filter, callback);

    }

    @Override
    public void getUsers(String filter, String orderByField, Boolean orderAscending, final Integer from, Integer to) {
        AsyncCallback<List<TinyUserUI>> callback = new CommonAsyncCallback<List<TinyUserUI>>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());
            }

            @Override
            public void onSuccess(List<TinyUserUI> users) {
                userlist = users;
                // from is passed back so the view writes the page at its absolute row index; for
                // example, from 15 fills rows 15 onward.
                view.updateUserList(from, userlist);
            }
        };
        userRpc.getUsers(filter, orderByField, orderAscending, from, to, callback);

    }

    @Override
    public void deleteUser(String username, final String filter, final String orderByField, final Boolean orderAscending, final Integer from, final Integer to) {
        // delete from server.
        AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

            @Override
            public void onError(Throwable caught) {
                view.showErrorMessage(caught.getMessage());

            }

            @Override
            public void onSuccess(Void voidResult) {
                // Passes a message key, which the view translates.
                view.showSuccessMessage("label.userDeletedSuccessfully"); 
                // Reloads the count and the same filter, sort and range, so the table reflects the
                // removal without leaving the current page.
                getUserCount(filter);
                getUsers(filter, orderByField, orderAscending, from, to);

            }
        };
        userRpc.deleteUser(username, callback);
    }
}
