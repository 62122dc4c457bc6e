package com.raltarel.qp.upgrade;

/**
 * Constants which make it easier/safer to write migration scripts for a specific QP release.
 *
 *
 * IMPORTANT: All migration scripts and other info which is release specific should only be matched for one QP release
 * since it could interfere with migrations being performed by older/newer QP migrations.
 *
 * A solution to this is to have release specific identifiers in all matching.
 *
 */
public class CurrentReleaseConstants {
    /**
     * Release-specific identifier, per the rule above, so migrations match only this release's
     * folder.
     */
    public static final String RELEASE_SPECIFIC_FOLDER_NAME="R62";
}
