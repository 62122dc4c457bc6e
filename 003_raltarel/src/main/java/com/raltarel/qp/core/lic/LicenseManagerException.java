/*
 * Checked exception for license operations that carries a code from LicenseExceptionCause, with an
 * optional message and product name. The static getExceptionCause turns a LicenseSwapException
 * into one of these codes. It picks the exception wrapped as the "to" side, or the "from" side
 * when that is null, and matches its type against the licensing library's exception classes.
 */
package com.raltarel.qp.core.lic;

import com.lorroro.lime.LicenseSwapException;
import com.lorroro.lime.client.exception.DeactivationBlocked;
import com.lorroro.lime.client.exception.FailedToOpenDataFile;
import com.lorroro.lime.client.exception.FailedToSaveDataFile;
import com.lorroro.lime.client.exception.FailedToSaveLicense;
import com.lorroro.lime.client.exception.FileActivationNotAllowed;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidHardwareSignature;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseServerIDExists;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.LorroroException;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.TooManyInstallations;

public class LicenseManagerException extends Exception {

    private static final long serialVersionUID = 7749117676757939454L;

    /**
     * getExceptionCause never returns ILLEGAL_LICENSING_STATE, ACTIVE_LICENSE_EXISTS or
     * LICENSE_SYSTEM_NOT_STARTED; those codes reach an instance only through a constructor.
     */
    public enum LicenseExceptionCause {
        INVALID_SERIAL, LICENSE_HAS_EXPIRED, TO_MANY_INSTALLATIONS, ILLEGAL_LICENSING_STATE, FAILED_TO_SAVE_DATA_FILE, FAILED_TO_SAVE_LICENSE, FILE_ACTIVATION_NOT_ALLOWED, NO_LICENSE, FAILED_TO_OPEN_DATA_FILE, INVALID_SERVER_LICENSE_SIGNATURE, INVALID_HARDWARE_SIGNATURE, LICENSE_SERVER_ID_EXISTS, SERVER_COMMUNICATION_EXCEPTION, DEACTIVATEION_BLOCKED, ACTIVE_LICENSE_EXISTS, LICENSE_SYSTEM_NOT_STARTED, INTERNAL_LIME_ERROR, INVALID_LICENSE_TYPE, NO_LIMIT, LICENSE_SWAP_EXCEPTION
    }

    /**
     * Separate from Throwable's cause: the constructors pass only the message to super, so
     * getCause() returns null and this code is read through getLicenceExceptionCause.
     */
    private LicenseExceptionCause cause;
    private String productName;


    /**
     * Both the message and the product name are null.
     */
    public LicenseManagerException(LicenseExceptionCause cause) {
        this(cause, null, null);
    }


    public LicenseExceptionCause getLicenceExceptionCause() {
        return cause;
    }


    public LicenseManagerException(LicenseExceptionCause cause, String message, String productName) {
        super(message);
        this.cause = cause;
        this.productName = productName;
    }


    public String getProductName() {
        return productName;
    }


    /**
     * The product name can be filled in after construction, for example once a caller higher up
     * knows which product was being licensed.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }


    /**
     * The first instanceof test that matches decides the code, so a "to" exception of type
     * NoLicense gives NO_LICENSE without the "from" side being examined.
     */
    public static LicenseExceptionCause getExceptionCause(LicenseSwapException e) {
        LorroroException cause = e.getToException();
        // The "from" exception is consulted only when no "to" exception is present.
        if (cause == null) {
            cause = e.getFromException();
        }

        if (cause instanceof InvalidSerial) {
            return LicenseExceptionCause.INVALID_SERIAL;
        } else if (cause instanceof LicenseHasExpired) {
            return LicenseExceptionCause.LICENSE_HAS_EXPIRED;
        } else if (cause instanceof TooManyInstallations) {
            return LicenseExceptionCause.TO_MANY_INSTALLATIONS;
        } else if (cause instanceof FailedToSaveDataFile) {
            return LicenseExceptionCause.FAILED_TO_SAVE_DATA_FILE;
        } else if (cause instanceof FailedToSaveLicense) {
            return LicenseExceptionCause.FAILED_TO_SAVE_LICENSE;
        } else if (cause instanceof FileActivationNotAllowed) {
            return LicenseExceptionCause.FILE_ACTIVATION_NOT_ALLOWED;
        } else if (cause instanceof NoLicense) {
            return LicenseExceptionCause.NO_LICENSE;
        } else if (cause instanceof FailedToOpenDataFile) {
            return LicenseExceptionCause.FAILED_TO_OPEN_DATA_FILE;
        } else if (cause instanceof InvalidServerLicenseSignature) {
            return LicenseExceptionCause.INVALID_SERVER_LICENSE_SIGNATURE;
        } else if (cause instanceof InvalidHardwareSignature) {
            return LicenseExceptionCause.INVALID_HARDWARE_SIGNATURE;
        } else if (cause instanceof LicenseServerIDExists) {
            return LicenseExceptionCause.LICENSE_SERVER_ID_EXISTS;
        } else if (cause instanceof ServerCommunicationException) {
            return LicenseExceptionCause.SERVER_COMMUNICATION_EXCEPTION;
        } else if (cause instanceof DeactivationBlocked) {
            return LicenseExceptionCause.DEACTIVATEION_BLOCKED;
        } else if (cause instanceof InternalLimeError) {
            return LicenseExceptionCause.INTERNAL_LIME_ERROR;
        } else if (cause instanceof InvalidLicenseType) {
            return LicenseExceptionCause.INVALID_LICENSE_TYPE;
        } else if (cause instanceof NoLimit) {
            return LicenseExceptionCause.NO_LIMIT;
        } else {
            return LicenseExceptionCause.LICENSE_SWAP_EXCEPTION;
        }
    }

}
