/*
 * A checked LorroroException that can carry a message but has no constructor that takes a cause.
 */
package com.lorroro.lime.client.exception;

public class FailedToSaveDataFile extends LorroroException {
    private static final long serialVersionUID = 8661580849907793660L;

    public FailedToSaveDataFile(String msg) {
        super(msg);
    }

    public FailedToSaveDataFile() {
        super();
    }

}
