/*
 * Shows the mark-type screen and keeps it in step with the server over the async RPC. onStart
 * places the view in the panel and loads the list. The view calls saveMarkType and deleteMarkType.
 * Each successful save or delete shows a localized success message and then reloads the whole list
 * through getMarkTypes, whose result goes to view.renderTable. Every failure shows the exception
 * message, run through the language lookup, as an error status.
 */
package com.raltarel.q.administration.client.marktypes;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.rpc.MarkTypeRpcAsync;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.List;

public class MarkTypeActivity extends CommonActivity implements MarkTypePresenter {

	private View view;
	private MarkTypeRpcAsync rpc;
	private QLanguage language;

	public MarkTypeActivity(QLanguage language, MarkTypeRpcAsync rpc) {
		this.language = language;
		this.rpc = rpc;
		// Passes itself as the presenter, so the view's save button and delete popup call back
		// into this activity; the view builds its toolbar here, at construction rather than in
		// onStart.
		this.view = new MarkTypeView(this, language);
	}

	@Override
	public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view.asWidget());
		// Loads on every start, so coming back to this screen always shows server data rather than
		// the last rendered list.
		getMarkTypes();
	}

	void getMarkTypes() {
		CommonAsyncCallback<List<MarkTypeUI>> callback = new CommonAsyncCallback<List<MarkTypeUI>>() {

			@Override
			public void onError(Throwable caught) {
				// The exception message is used as a language key, and whatever the lookup returns
				// is shown as the error text.
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(caught.getMessage()),
						StatusMessageView.Status.ERROR);
			}

			@Override
			public void onSuccess(List<MarkTypeUI> result) {
				view.renderTable(result);
			}

		};

		rpc.getMarkTypes(callback);
	}

	@Override
	public void saveMarkType(MarkTypeUI markType, boolean createdNew) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(caught.getMessage()),
						StatusMessageView.Status.ERROR);
			}

			@Override
			public void onSuccess(Void result) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get("label.marks.save.succeeded"),
						StatusMessageView.Status.SUCCESS);
				// Reloading re-renders the table, and renderTable also hides the edit dialog; on
				// error no reload happens, so the dialog stays open with the user's input.
				getMarkTypes();
			}

		};

		rpc.saveMarkType(markType, createdNew, callback);
	}

	@Override
	public void deleteMarkType(Integer id) {
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(caught.getMessage()),
						StatusMessageView.Status.ERROR);
			}

			@Override
			public void onSuccess(Void result) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get("label.marks.delete.succeeded"),
						StatusMessageView.Status.SUCCESS);
				// Same refresh path as after a save, so the deleted row disappears only once the
				// server list comes back.
				getMarkTypes();
			}

		};

		rpc.deleteMarkType(id, callback);
	}

}
