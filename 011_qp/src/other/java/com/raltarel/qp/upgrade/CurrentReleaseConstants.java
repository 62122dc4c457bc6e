package com.raltarel.qp.upgrade;

/**
 * This class is used to set the current release constants 
 *   
 */
public class CurrentReleaseConstants {
    
    /**
     * Shared release-specific folder name, so all users see one value.
     */
    public static final String RELEASE_SPECIFIC_FOLDER_NAME = "R61";
}
