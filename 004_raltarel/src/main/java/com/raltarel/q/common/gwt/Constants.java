package com.raltarel.q.common.gwt;

/**
 * Constants for the module language.
 *
 */
public abstract class Constants {

  /** The name of variable containing the module language data. */
  public final static String MODULE_LANGUAGE_JS_VAR_NAME = "module_language";
  
  /** The name of property containing the directory for the module language. */
  public final static String MODULE_LANGUAGE_DIR_PROP_NAME = "lang_dir_prop";
}
