package com.lorroro.lime;

import com.lorroro.lime.client.exception.LorroroException;

/**
 * Subclass of {@link LorroroException} describing a failure during a license swap operation.
 * 
 */
public class LicenseSwapException extends LorroroException {

    /**
     * Fixed serialization id, so serialized instances stay compatible as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = -3193147456588958680L;

    /** the License that was being swapped from, or null if unknown. */
    private License license;

    /** exception related to the {@link License} that was swapped from */
    private LorroroException from_exception;

    /** exception related to the {@link License} that was swapped to */
    private LorroroException to_exception;

    /** 
     * Exception during swap to the new license.
     * @param toException
     */
    LicenseSwapException(LorroroException toException) {
        // Only the target side failed: the cause is the to-exception, and the license and
        // from-exception stay null.
        super(toException);
        this.license = null;
        this.from_exception = null;
        this.to_exception = toException;
    }
    
    
    /**
     * Exception during swap from the given license.
     * @param fromLicense
     * @param fromException
     */
    LicenseSwapException(License fromLicense, LorroroException fromException) {
        // Only the source side failed: the cause is the from-exception, and the to-exception stays
        // null.
        super(fromException);
        this.license = fromLicense;
        this.from_exception = fromException;
        this.to_exception = null;
    }

    /**
     * Exception during swap of both from- and to-license
     * @param fromLicense
     * @param fromException
     * @param toException
     */
    LicenseSwapException(License fromLicense, LorroroException fromException, LorroroException toException) {
        // When both sides fail, the from-exception becomes the cause. The to-exception is
        // reachable only through getToException.
        super(fromException);
        this.license = fromLicense;
        this.from_exception = fromException;
        this.to_exception = toException;
    }
    
    /**
     * Get the {@link License} that was swapped from when a failure occurred.
     * 
     * @return The {@link License} associated with this exception, or null.
     */
    public License getLicense() {
        return license;
    }

    /**
     * Get the {@link LorroroException} that caused the exception for the {@link License} that was swapped from.
     * 
     * @return The exception for the license swapped from, or null.
     */
    public LorroroException getFromException() {
        return from_exception;
    }

    /**
     * Get the {@link LorroroException} that caused the exception for the {@link License} that was swapped to.
     * 
     * @return The exception for the license swapped to, or null.
     */
    public LorroroException getToException() {
        return to_exception;
    }
}
