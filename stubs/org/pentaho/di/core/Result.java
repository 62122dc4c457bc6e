package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Kettle's Result (see KettleEnvironment): outcome of a job or transformation.
 */
public class Result {

    private final int exitStatus;
    private final List<Object> rows = new ArrayList<Object>();

    public Result(int exitStatus) {
        this.exitStatus = exitStatus;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public List<Object> getRows() {
        return rows;
    }
}
