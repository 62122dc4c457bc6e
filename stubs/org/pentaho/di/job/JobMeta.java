package org.pentaho.di.job;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.parameters.UnknownParamException;

/**
 * Stand-in for Kettle's JobMeta (see org.pentaho.di.core.KettleEnvironment). The .kjb file is not
 * read, so no parameters are declared.
 */
public class JobMeta {

    private final String filename;

    /**
     * Never opens the file, so a missing file raises nothing here, unlike Kettle.
     */
    public JobMeta(String filename, Object repository) throws KettleException {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String[] listParameters() {
        return new String[0];
    }

    public void setParameterValue(String key, String value) throws UnknownParamException {
        throw new UnknownParamException("Parameter '" + key + "' is not declared in " + filename);
    }
}
