/*
 * Supplies a ResourceBundle.Control for ResourceBundle.getBundle. For the properties format it
 * finds the resource itself and decodes it with a UTF-8 reader; every other format goes to the
 * default Control.
 */
package com.raltarel.qp.core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads properties bundles as UTF-8 instead of ISO-8859-1.
 */
public class UTF8BundleControl extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Class-based bundles and any other format take the standard path unchanged.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For example, base name "messages" with locale de_DE gives the resource name
        // "messages_de_DE.properties".
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = null;
        // On reload the URL connection is opened with caching off, so an edited file is read again
        // instead of coming from a cached copy.
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url != null) {
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                stream = connection.getInputStream();
            }
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }
        // Returning null tells getBundle that no bundle exists for this locale, so the lookup
        // moves on to the next candidate locale.
        if (stream == null) {
            return null;
        }
        try {
            return new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
        } finally {
            stream.close();
        }
    }
}
