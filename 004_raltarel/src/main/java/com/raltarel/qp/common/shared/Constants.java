package com.raltarel.qp.common.shared;

/**
 * collection of application-wide constants (paths, identifiers etc)
 */
public interface Constants {

    /** Root node for CMS content */
    public static final String CMS_PATH = "/cms/content";

    /** Path for unit templates */
    public static final String UNIT_TEMPLATE_PATH = "/unit/templates";

    /**
     * Absolute path like the two above, starting with a slash.
     */
    public static final String QSYSTEM_PATH = "/qsystem";

}
