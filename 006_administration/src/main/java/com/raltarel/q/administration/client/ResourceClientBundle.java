/*
 * Ties systemadm.css into a GWT client bundle; Application calls ensureInjected on the single
 * INSTANCE before building any view.
 */
package com.raltarel.q.administration.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface ResourceClientBundle extends ClientBundle {
    static final ResourceClientBundle INSTANCE = GWT.create(ResourceClientBundle.class);

    @Source("systemadm.css")
    SystemAdmCss css();

    interface SystemAdmCss extends CssResource {
    }

}
