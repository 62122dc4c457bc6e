package com.raltarel.qp.core.xml.template;

/**
 * An enum defining different levels for configuration changes.
 */
public enum ConfigurationLevel {

    /**
     * ordinal() and compareTo follow declaration order, so reordering the constants changes
     * comparisons.
     */
    GLOBAL, PROFILE, BRANCH;
}
