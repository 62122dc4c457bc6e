/*
 * Loads resource bundles by name and locale, always through one shared custom
 * ResourceBundle.Control instance.
 */
package com.raltarel.qp.core.lang;

import java.util.Locale;
import java.util.ResourceBundle;

public final class UTF8BundleLoader {

    private static final ResourceBundle.Control UTF8_CONTROL = new UTF8BundleControl();

    public static ResourceBundle getBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale, UTF8_CONTROL);
    }

}
