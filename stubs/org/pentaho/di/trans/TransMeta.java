package org.pentaho.di.trans;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for Kettle's TransMeta (see org.pentaho.di.core.KettleEnvironment). The .ktr file is
 * not read, so no parameters are declared.
 */
public class TransMeta {

    private final String filename;

    /**
     * Never opens the file, unlike Kettle's TransMeta.
     */
    public TransMeta(String filename) throws KettleException {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
