package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.rpc.XsrfTokenService;
import com.google.gwt.user.client.rpc.XsrfTokenServiceAsync;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Hidden;

/**
 * Holds no state; subclasses call populateXsrfField for forms that post to XSRF-protected
 * services.
 */
public class XsrfProtectedWidget extends Composite {

	/**
	 * Fetches a token value needed for xsrf protected GWT remote 
	 * service calls and populates the field with it
	 */
	public void populateXsrfField(final Hidden xsrfField) {
		// Create an XsrfTokenService proxy
		XsrfTokenServiceAsync xsrfService = GWT.create(XsrfTokenService.class);
		((ServiceDefTarget) xsrfService).setServiceEntryPoint(GWT.getHostPageBaseURL() + "gwt/xsrf");

		// Asynchronous, with a new proxy on each call. The field stays empty until the token
		// arrives, and a failure leaves it unset. The token servlet must be mapped at "gwt/xsrf"
		// under the host page base URL.
		xsrfService.getNewXsrfToken(new AsyncCallback<XsrfToken>() {
			
			@Override
			public void onFailure(Throwable caught) {
				// fail silently
			}

			@Override
			public void onSuccess(XsrfToken result) {
				xsrfField.setValue(result.getToken());
			}
		});
	}
	
}
