/*
 * Presenter for the global system parameters. onStart mounts the view and fetches the parameters
 * over RPC. The success callback keeps the returned value map and hands the whole holder to the
 * view. Edits arrive through setParameter into that map, and save sends the whole map back in one
 * call. setView must be called before onStart, because onStart and both callbacks use view.
 */
package com.raltarel.q.administration.client.parameter;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.rpc.ParameterRpcAsync;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtExceptionUtil;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.HashMap;
import java.util.Map;

/**
 * The Presenter to handle system parameters. Uses a {@link ParameterView} for
 * displaying parameters.
 */
public class ParameterActivity extends CommonActivity implements ParameterPresenter {

	private ParameterPresenter.View view;
	private ParameterRpcAsync parameterRpc;
	/**
	 * Keyed by parameter key. It is replaced on every load and sent as a whole on save.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	private QLanguage language;

	public ParameterActivity(ClientFactory clientFactory) {
		this.parameterRpc = clientFactory.getParameterRpc();
		this.language = clientFactory.getLanguage();
	}

	@Override
	public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
		// Mounting happens before the fetch, so the view is shown empty until the success callback
		// fills it.
		panel.setWidget(view);
		getParameters();
	}

	@Override
	public void discard() {
		// Discarding reloads from the server, so both the values map and the displayed editors are
		// replaced by the stored state.
		getParameters();
	}

	void getParameters() {
		CommonAsyncCallback<ParameterHolderUI> callback = new CommonAsyncCallback<ParameterHolderUI>() {
			@Override
			public void onError(Throwable caught) {
				RootLayoutPresenterFactory.getPresenter().showStatusMessage(caught.getMessage(),
						StatusMessageView.Status.ERROR);
			}

			@Override
			public void onSuccess(ParameterHolderUI result) {
				// Replaces the map instead of merging into it, so any unsaved edits recorded by
				// setParameter are dropped.
				values = result.getValues();
				view.displayParameters(result);
			}
		};
		parameterRpc.getGlobalParameters(callback);
	}

	public void setView(ParameterPresenter.View view) {
		this.view = view;
	}

	@Override
	public void setParameter(String id, String value) {
		values.put(id, value);
	}

	@Override
	public void save() {
		// Shown before the asynchronous call starts; the error or success message from the
		// callbacks follows it.
		view.showInfo("label.savingParameters");
		CommonAsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
			@Override
			public void onError(Throwable caught) {
				String message = caught.getMessage();
				// Invalid-parameter errors get a translated text. Other failures keep the raw
				// exception message unless the code-5005 branch applies.
				if (QGwtExceptionUtil.isInvalidSystemParameterError(caught)) {
					message = QGwtExceptionUtil.getTranslatedErrorText((QGwtException) caught, language);
				} else if (caught instanceof QGwtException && ((QGwtException) caught).getErrorCode() == 5005){
					// value outside its allowed min/max range
					message = QGwtExceptionUtil.getExceptionMessageMinMax(language, (QGwtException) caught);
				}

				view.showError(message);
			}

			@Override
			public void onSuccess(Void result) {
				view.showSuccess("label.successfullySavedParameters");
			}
		};
		parameterRpc.saveGlobalParameters(values, callback);
	}
}
