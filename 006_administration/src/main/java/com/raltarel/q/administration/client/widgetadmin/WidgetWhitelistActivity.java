/*
 * Drives the widget URL whitelist screen. start shows the view and loads the list over RPC. The
 * view then calls save or cancel, and both return to WidgetAdministrationPlace, but save does so
 * only after the server call succeeds. setView must be called before start, because start uses the
 * view at once.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.mvp.WidgetAdministrationPlace;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.List;

public class WidgetWhitelistActivity extends AbstractActivity implements WidgetWhitelistPresenter {

	private ClientFactory clientFactory;
	private WidgetWhitelistPresenter.View view;

	private WidgetWhitelistUI widget;

	public WidgetWhitelistActivity(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	public void setView(WidgetWhitelistPresenter.View view) {
		this.view = view;
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view.asWidget());
		getWhitelist();
	}

	@Override
	public void save(List<WidgetWhitelistUI> whitelist) {
		if (whitelist == null)
			return;

		List<WidgetWhitelistUI> toSaveList = new ArrayList<WidgetWhitelistUI>();
		for (WidgetWhitelistUI ui : whitelist) {
			if (ui.getWhitelistUrl() != null && ui.getWhitelistUrl().trim().length() > 0) {
				toSaveList.add(ui);
			}
		}
		
		clientFactory.getWidgetAdministrationRpc().saveWidgetWhitelist(toSaveList, new CommonAsyncCallback<Void>() {

			@Override
			public void onSuccess(Void result) {
				// Navigation and the success message happen only in onSuccess, so a failed save
				// leaves the user on the whitelist screen with the edits still shown.
				clientFactory.getPlaceController().goTo(new WidgetAdministrationPlace());
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(clientFactory.getLanguage().get("label.whitelist.saved"), StatusMessageView.Status.SUCCESS);
			}

			public void onError(Throwable caught) {
				view.displayErrorMessage(caught);
			}
		});
	}

	@Override
	public void cancel() {
		clientFactory.getPlaceController().goTo(new WidgetAdministrationPlace());
	}

	private void getWhitelist() {
		clientFactory.getWidgetAdministrationRpc().loadWhitelist(new CommonAsyncCallback<List<WidgetWhitelistUI>>() {
			@Override
			public void onSuccess(List<WidgetWhitelistUI> result) {
                // Hands the loaded list to the view, which copies the entries into its own table
                // list.
                view.displayWhitelist(result);
			}

			public void onError(Throwable caught) {
				view.displayErrorMessage(caught);
				
			}
		});
	}

}
