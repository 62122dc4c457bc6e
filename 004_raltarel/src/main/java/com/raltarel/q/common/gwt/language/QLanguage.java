package com.raltarel.q.common.gwt.language;

/**
 * QLanguage contains a couple of help methods for language bundle handling
 * 
 * 
 */
public interface QLanguage {
  
  /**
   * Get method for translating label strings based on keys in language bundles
   * @param key the property key
   * @param argValues optional parameter for arguments {0}, {1}...
   * @return a translated string
   */
  public String get(String key, String... argValues);
  
  /**
   * Property key for the language direction; it is read through get like any other key.
   */
  public static final String LANGUAGE_DIRECTION = "userdata.language.direction";
  
}
