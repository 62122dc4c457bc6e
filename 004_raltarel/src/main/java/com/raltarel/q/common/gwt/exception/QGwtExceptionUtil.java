package com.raltarel.q.common.gwt.exception;

import com.raltarel.q.common.gwt.language.QLanguage;

/**
 * QGwtExceptionUtil contains a couple of help methods to translate exceptions into readable strings
 * These methods is only meant to be run at the client side. They are not to be run at the server side.
 * 
 * 
 */
public class QGwtExceptionUtil {

  private static final String LABEL_PREFIX = "label.";

  
  /**
   * Get a translated error message based on the error property and the error code 
   * @param language
   * @param caught
   * @return
   */
  public static String getTranslatedErrorMessage(QLanguage language, Throwable caught) {
    String message = getMessageWithoutErrorCode(caught.getMessage());
    message = getTranslatedMessageIfExists(language, message);
    
    if(caught instanceof QGwtException) {
      QGwtException gwtException = (QGwtException)caught;
      // For a QGwtException a code-specific key is tried too, e.g. message "error.save" with code
      // 12 looks up "label.error.save.12"; it wins only when it has a translation.
      String exceptionMessage = getMessageWithoutErrorCode(gwtException.getMessage() + "." + gwtException.getErrorCode());
      final String translatedMessage = getTranslatedMessageIfExists(language, exceptionMessage);
      // The helper hands back its input unchanged when no translation exists, so inequality means
      // the code-specific label was found.
      if (!translatedMessage.equals(exceptionMessage)) {
        message = translatedMessage; 
      }
    }

    return message;
  }
  
  /**
   * Drops everything up to and including the first colon, e.g. "500:error.x" gives "error.x";
   * without a colon the text is unchanged. The message must not be null.
   */
  private static String getMessageWithoutErrorCode(String message) {
    if (message.contains(":")) {
      message = message.substring(message.indexOf(":") + 1);
    }
    return message;
  }
  
  /**
   * The language echoes the prefixed key when it has no entry, so equality means untranslated and
   * the unprefixed message is returned.
   */
  private static String getTranslatedMessageIfExists(QLanguage language, String message) {
    String translated = language.get(LABEL_PREFIX + message);
    if (!translated.equals(LABEL_PREFIX + message)) { 
      message = translated; 
    }
    return message; 
  }
  
  
  /**
   * Helper method to check if an exception is a invalid system parameter error exception or not
   * @param caught
   * @return true if the exception is a invalid system parameter error exception or not
   */
  public static boolean isInvalidSystemParameterError(Throwable caught) {
    // Matches only this exact key; other exception types or messages give false.
    return (caught instanceof QGwtException &&
        caught.getMessage() != null &&
        caught.getMessage().equals("error.invalidParameterValue"));
  }
  
 
  /**
   * Helper method to translate error parameters to a specific language
   * In:
   *   message: error.someMessageId
   *   parameters: 10, customersPerSession
   * Out:
   *   error.someMessageId, parameters: 10, Customer per session (for example)
   * 
   * @param exception
   * @param language
   * @return a translated error message with parameters
   */
  public static String getTranslatedErrorText(QGwtException exception, QLanguage language) {
    String message = exception.getMessage();
    // With fewer than two parameters the raw message key is returned, not translated.
    if(exception.getParameters() == null || exception.getParameters().size() < 2) {
      return message;
    }
    
    // First parameter is assumed not to be translated
    // Second parameter is assumed to be translated
    String[] langProperty = new String[2];
    langProperty[0] = exception.getParameters().get(0);
    // If the label is missing the language returns "label." plus the parameter, which is inserted
    // as is.
    langProperty[1] = language.get(LABEL_PREFIX + exception.getParameters().get(1));
    
    // Only the first two parameters reach the placeholders; any further ones are ignored.
    return language.get(message, langProperty);
  }
  
  /**
   * Format an exception parameter and return the error message.
   * @param language
   * @param x
   */
  public static String getExceptionMessageMinMax(QLanguage language, QGwtException x) {
    String m = "";
    if(x != null && x.getParameters() != null) {
      // The key comes from the error code, e.g. code 7 gives "error.7". A missing entry yields
      // that key, so the fallback below applies only when parameters are null or the translation
      // is empty.
      m = language.get("error." + x.getErrorCode());
      if(x.getParameters().size() > 0) {
        m = m.replace("{0}", x.getParameters().get(0));
      }
       if(x.getParameters().size() > 1) {
         // Only {1} is looked up as a label; {0}, {2}, {3} and {4} are inserted verbatim, and
         // placeholders past {4} stay in the text.
         m = m.replace("{1}", language.get(LABEL_PREFIX + x.getParameters().get(1)));
       }
       if(x.getParameters().size() > 2) {
         m = m.replace("{2}", x.getParameters().get(2));
       }
       if(x.getParameters().size() > 3) {
         m = m.replace("{3}", x.getParameters().get(3));
       }
       if(x.getParameters().size() > 4) {
         m = m.replace("{4}", x.getParameters().get(4));
       }
    }
    
    // Could not format the exception properly, return a generic exception message
    if("".equals(m) && x != null) {
      m = x.getMessage();
    }
       
    return m;
  }
  
  /**
   * Get the error message key for a given error code 
   * @param code errorCode as geive in the QGwtException 
   * @return the error message key
   */
  public static String getErrorMessageKey(Integer code) {
    return "error." + code;
  }
}
