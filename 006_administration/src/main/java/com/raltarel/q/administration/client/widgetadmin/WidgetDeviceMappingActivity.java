/*
 * Loads one widget and the full list of surface types, then hands both to the view so that the
 * widget's device mappings can be edited. The widget identifier comes from the constructor. start
 * shows the view and begins loading, so setView must come first. Saving sends the edited widget
 * and returns to the widget administration place only on success; cancel returns there without
 * saving.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.mvp.WidgetAdministrationPlace;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;

import java.util.List;

public class WidgetDeviceMappingActivity extends AbstractActivity implements WidgetDeviceMappingPresenter {

	private ClientFactory clientFactory;
	private View view;
	private WidgetUI widget;
	private String widgetIdentifier;
	
	public WidgetDeviceMappingActivity(ClientFactory clientFactory, String widgetIdentifier) {
		this.clientFactory = clientFactory;
		this.widgetIdentifier = widgetIdentifier;
	}
	
	public void setView(WidgetDeviceMappingPresenter.View view) {
		this.view = view;
	}
	
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view.asWidget());
		getWidget();
	}


	@Override
	public void save(WidgetUI widget) {
		// On failure the user stays on this page, and the view shows the throwable's message.
		clientFactory.getWidgetAdministrationRpc().saveWidgetDeviceMapping(widget, new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				view.displayErrorMessage(caught);
			}

			@Override
			public void onSuccess(Void result) {
				clientFactory.getPlaceController().goTo(new WidgetAdministrationPlace());
			}
		});

	}

	@Override
	public void cancel() {
		clientFactory.getPlaceController().goTo(new WidgetAdministrationPlace());

	}

	private void getWidget() {
		clientFactory.getWidgetAdministrationRpc().getWidget(widgetIdentifier, new CommonAsyncCallback<WidgetUI>() {

			@Override
			public void onError(Throwable caught) {	}

			@Override
			public void onSuccess(WidgetUI result) {
				// Kept in a field so that the nested surface-type callback can pass it to the view
				// together with the list.
				widget = result;
				// The surface-type request is only sent after the widget arrives, so the view is
				// filled once with both.
				clientFactory.getWidgetAdministrationRpc().getAllSurfaceTypes(
						new CommonAsyncCallback<List<WidgetSurfaceTypeMappingUI>>() {
							
							@Override
							public void onError(Throwable caught) {}
							
							@Override
							public void onSuccess(List<WidgetSurfaceTypeMappingUI> allSurfaceTypes) {
								view.displayWidget(widget, allSurfaceTypes);
							}
						});
			}
		});
	}
}
