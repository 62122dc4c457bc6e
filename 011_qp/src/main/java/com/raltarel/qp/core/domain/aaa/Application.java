package com.raltarel.qp.core.domain.aaa;

import java.util.Set;

/**
 * Interface to be implemented by an system application
 *
 */
public interface Application {

    /**
     * Returns the application id
     *
     * @return String - the application id
     */
    String getId();

    /**
     * Should this module be enabled?
     *
     * @return Boolean - if this application is active
     */
    Boolean isEnabled();

    /**
     * Returns true if the module should go as a separate menu option on the
     * main menu, false indicates that the module should be loaded as a sub
     * menu
     *
     * @return Boolean - True or false
     */
    Boolean isDistributed();

    /**
     * Returns flag that indicates if the application is branch specific.
     *
     * @return Boolean - True or false
     */
    Boolean isBranchApplication();

    /**
     * Gets the URL for the index-page of the application.
     *
     * @return String - the url
     *
     */
    String getUrl();

    /**
     * The visual index in the lists
     *
     * @return Integer - index
     */
    Integer getViewIndex();

    /**
     * Gets the URL for the icon
     *
     * @return String - url
     */
    String getIconUrl();

    /**
     * Gets the application version.
     *
     * @return Integer - the version
     */
    Integer getVersion();

    /**
     * Returns the set of application modules for this application
     *
     * @return a set of application modules
     */
    Set<ApplicationModule> getApplicationModules();

}
