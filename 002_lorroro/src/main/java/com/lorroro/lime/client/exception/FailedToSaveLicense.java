package com.lorroro.lime.client.exception;

/**
 * This exception gets thrown whenever it is not possible for the system to store the license file locally.
 */
public class FailedToSaveLicense extends LorroroException {
    /**
     * Changing this value breaks deserialization of instances serialized with the old one; all
     * four standard constructors exist.
     */
    private static final long serialVersionUID = 9052854115171407731L;

    public FailedToSaveLicense() {
        super();
    }

    public FailedToSaveLicense(String msg, Throwable cause) {
        super(msg, cause);
    }

    public FailedToSaveLicense(String msg) {
        super(msg);
    }

    public FailedToSaveLicense(Throwable cause) {
        super(cause);
    }
}
