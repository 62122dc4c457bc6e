/*
 * Looks up translations in the GWT Dictionary named module_language and puts each argument in
 * place of its {i} placeholder. When the lookup or formatting fails, it returns the key itself, so
 * callers can spot a missing translation by comparing the result with the key.
 */
package com.raltarel.q.common.gwt.language;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Dictionary;

import java.util.Arrays;
import java.util.MissingResourceException;

/**
 * A class implementing QLanguage.
 * Get method uses the com.google.gwt.i18n.client.Dictionary "module_language"
 * and replaces the placeholders {0}, {1}, ... with the given arguments.
 */
public final class QBundleLanguage implements QLanguage {

  @Override
  public String get(String key, String... argValues) {
    // A null or empty key gives an empty string, not the key, unlike the missing-translation path
    // below.
    if (key == null || key.equals("")) {
      GWT.log("Null or empty key provided for QBundleLanguage.get(). Ignoring and returning empty string as translation result.");
      return "";
    }
    String translatedString = key;
    try {
      translatedString = Dictionary.getDictionary("module_language").get(key);
      if (argValues != null) {
        for (int i = 0; i < argValues.length; i++) {
          // Placeholders are replaced as plain text by position: with arguments "5" and "x", "Max
          // {0} for {1}" becomes "Max 5 for x". A placeholder with no matching argument stays in
          // the text.
          translatedString = translatedString.replace("{" + i + "}", argValues[i]);
        }
      }
    }
    catch (IllegalArgumentException error) {
      GWT.log("Could not format translated string for " + key + ". Arguments: " + Arrays.toString(argValues), error);
      translatedString = key;
    }
    catch (MissingResourceException error) {
      // A key not in the dictionary returns the key unchanged, which is what QGwtExceptionUtil and
      // CommonEntryPoint compare against.
      translatedString = key;
    }
    return translatedString;
  }
}
