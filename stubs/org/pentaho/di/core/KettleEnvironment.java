package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for Pentaho Kettle (no Maven Central artifact). There is no ETL engine behind it: jobs
 * and transformations started through it end at once with an error.
 */
public class KettleEnvironment {

    /**
     * Empty here and ignores simpleJndi; Kettle's own init loads its plugins.
     */
    public static void init(boolean simpleJndi) throws KettleException {
    }
}
