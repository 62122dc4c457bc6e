/*
 * Drives the widget administration screen. Starting it puts the view into the panel and pings the
 * widget server. Only a true answer triggers a surface-type sync and a widget list load; a false
 * answer or a failed ping shows a translated error instead. The view calls back through the
 * presenter methods to delete a widget, reload the list, or move to the mapping and whitelist
 * places. setView must be called before start, because start and every callback use the view
 * field.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.mvp.WidgetDeviceMappingPlace;
import com.raltarel.q.administration.client.mvp.WidgetWhitelistPlace;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class WidgetAdministrationActivity extends AbstractActivity implements WidgetAdministrationPresenter {

	private ClientFactory clientFactory;
	private View view;
	
	public WidgetAdministrationActivity(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}
	
	public void setView(WidgetAdministrationPresenter.View view) {
		this.view = view;
	}
	
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view.asWidget());
		initIfWidgetServerOnline();
	}

	private void initIfWidgetServerOnline() {
		clientFactory.getWidgetAdministrationRpc().pingWidgetServer(new CommonAsyncCallback<Boolean>() {

			@Override
			public void onError(Throwable caught) {
				// The translated text is wrapped in an Exception so that the view's Throwable
				// overload shows it as the message.
				view.displayErrorMessage(new Exception(clientFactory.getLanguage().get("error.failedToPingWidgetServer")));
			}

			@Override
			public void onSuccess(Boolean result) {
				if (result) {
					// The sync and the list load are sent one after the other without waiting, so
					// the table can be filled before the sync call returns.
					syncSurfaceTypes();
					getWidgets();
				}
				else {
					view.displayErrorMessage(new Exception(clientFactory.getLanguage().get("error.failedToPingWidgetServer")));
				}
			}
			
		});
	}

	private void syncSurfaceTypes() {
		clientFactory.getWidgetAdministrationRpc().syncSurfaceTypes(new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {	}

			@Override
			public void onSuccess(Void result) {}
			
		});
	}

	private void getWidgets() {
		CommonAsyncCallback<List<WidgetUI>> callback = new CommonAsyncCallback<List<WidgetUI>>() {
			@Override
			public void onError(Throwable caught) {
				// The error's message text goes to the view's key-based overload, which looks it
				// up as a translation key.
				view.displayErrorMessage(caught.getMessage());
			}

			@Override
			public void onSuccess(List<WidgetUI> result) {
				view.displayWidgets(result);
			}
		};
		clientFactory.getWidgetAdministrationRpc().getWidgets(callback);
		
	}

	@Override
	public void deleteWidget(final String widgetIdentifier) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				view.displayErrorMessage(caught.getMessage());
				
			}

			@Override
			public void onSuccess(Void result) {
				// This passes a key, not text, and the view translates it. The view already
				// dropped the row when the user confirmed, so nothing is removed here.
				view.displayInfoMessage("label.widget.deleted");
				// do not remove from table
			}
		};
		clientFactory.getWidgetAdministrationRpc().deleteWidget(widgetIdentifier, callback);
	}

	@Override
	public void openMappingPage(String widgetIdentifier) {
		clientFactory.getPlaceController().goTo(new WidgetDeviceMappingPlace(widgetIdentifier));
	}

	@Override
	public void openWhitelistPage() {
		clientFactory.getPlaceController().goTo(new WidgetWhitelistPlace());
	}

	@Override
	public void reloadWidgets() {
		getWidgets();
		
	}

}
