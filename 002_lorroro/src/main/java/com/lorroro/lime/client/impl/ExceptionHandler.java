/*
 * Translates any exception raised by storage or SOAP calls into the client's exception types, and
 * always ends by throwing, never by returning. LorroroException instances pass through unchanged.
 * Storage failures become StorageException. Axis faults are mapped by the local part of their
 * fault code, other remote errors become ServerCommunicationException, and anything else becomes
 * InternalLimeError. The AxisFault branch is tested before the RemoteException branch because
 * Apache Axis faults are RemoteExceptions and would otherwise lose their fault-code mapping.
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidComponentIdentifier;
import com.lorroro.lime.client.exception.InvalidComponentLicense;
import com.lorroro.lime.client.exception.InvalidInstallationIdentifier;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidProductIdentifier;
import com.lorroro.lime.client.exception.InvalidSerial;
import com.lorroro.lime.client.exception.InvalidServerLicenseSignature;
import com.lorroro.lime.client.exception.InvalidTimeSpan;
import com.lorroro.lime.client.exception.InvalidUsageIdentifier;
import com.lorroro.lime.client.exception.LicenseHasExpired;
import com.lorroro.lime.client.exception.LicenseLocked;
import com.lorroro.lime.client.exception.LicenseServerIDExists;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.LorroroException;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;
import com.lorroro.lime.client.exception.ServerNotSynced;
import com.lorroro.lime.client.exception.TooManyInstallations;
import com.lorroro.lime.client.exception.TooManyUsages;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.net.ConnectException;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

public class ExceptionHandler
{
    /**
     * Meant to be the whole body of a catch block; the original exception is logged at debug level
     * before any translation, so each translated error leaves a trace of its source.
     */
    public static void processException(Exception e) throws LorroroException
    {
        LimeLogger.debug(e);
        // Checks run in order and the first match wins, so a subtype of a later type must be
        // tested ahead of it. The four Ads exceptions and ReadException all collapse into a new
        // StorageException that carries no cause.
        if (e instanceof LorroroException)
            throw (LorroroException) e;
        else if (e instanceof IllegalLicensingStateException)
            throw (IllegalLicensingStateException) e;
        else if ((e instanceof AdsOpenException) ||
                (e instanceof AdsCloseException) ||
                (e instanceof AdsWriteException) ||
                (e instanceof ReadException) ||
                (e instanceof AdsReadException))
            throw new StorageException();
        else if (e instanceof AxisFault)
        {
            // map the server's SOAP fault code to the matching client exception
            AxisFault se = (AxisFault) e;
            // The local part of the fault QName holds strings such as "Server.TMU", which the
            // chain below compares exactly and case-sensitively.
            String name = se.getFaultCode().getLocalPart();
            // Each known code throws a fresh exception without the fault as its cause, so server
            // detail survives only in the debug log; "Server.ITI" and "Server.ITS" both yield
            // InvalidTimeSpan. The codes NoService, NoEndpoint and userException, and any fault
            // whose detail is a ConnectException, keep the fault as the cause of a
            // ServerCommunicationException.
            if (name.equals("Server.IE"))
                throw new ServerInternalError();
            else if (name.equals("Server.IUI"))
                throw new InvalidUsageIdentifier();
            else if (name.equals("Server.ILSER"))
                throw new InvalidSerial();
            else if (name.equals("Server.NLSID"))
                throw new NoLicenseServerIDFound();
            else if (name.equals("Server.IU"))
                throw new InvalidNumberOfUsages();
            else if (name.equals("Server.ICN"))
                throw new InvalidCustomerNumber();
            else if (name.equals("Server.INI"))
                throw new InvalidNumberOfInstallations();
            else if (name.equals("Server.CLE"))
                throw new ComponentLicenseExists();
            else if (name.equals("Server.ICI"))
                throw new InvalidComponentIdentifier();
            else if (name.equals("Server.NOLIMIT"))
                throw new NoLimit();
            else if (name.equals("Server.NODAILY"))
                throw new NoDaily();
            else if (name.equals("Server.IPI"))
                throw new InvalidProductIdentifier();
            else if (name.equals("Server.ICLID"))
                throw new InvalidComponentLicenseID();
            else if (name.equals("Server.III"))
                throw new InvalidInstallationIdentifier();
            else if (name.equals("Server.ITI"))
                throw new InvalidTimeSpan();
            else if (name.equals("Server.EX"))
                throw new LicenseHasExpired();
            else if (name.equals("Server.IPPBI"))
                throw new InvalidPrePaidBatchIdentifier();
            else if (name.equals("Server.ILSDS"))
                throw new InvalidLastSyncDateSignature();
            else if (name.equals("Server.ICL"))
                throw new InvalidComponentLicense();
            else if (name.equals("Server.TMU"))
                throw new TooManyUsages();
            else if (name.equals("Server.ITS"))
                throw new InvalidTimeSpan();
            else if (name.equals("Server.IAUTH"))
                throw new InvalidAuthorization();
            else if (name.equals("Server.NSYNC"))
                throw new ServerNotSynced();
            else if (name.equals("Server.IXML"))
                throw new InvalidXML();
            else if (name.equals("Server.LDITO"))
                throw new LicenseDataIsTooOld();
            else if (name.equals("Server.IDSIG"))
                throw new InvalidDataSignature();
            else if (name.equals("Server.ILSI"))
                throw new InvalidLicenseServerIdentifier();
            else if (name.equals("Server.MTV"))
                throw new MultipleTagValues();
            else if (name.equals("Server.MLNF"))
                throw new MainLicenseNoFound();
            else if (name.equals("Server.MLEX"))
                throw new MainLicenseHasExpired();
            else if (name.equals("Server.MLTMO"))
                throw new MainServerTooManyObjects();
            else if (name.equals("Server.ILSIG"))
                throw new InvalidServerLicenseSignature();
            else if (name.equals("Server.TMI"))
                throw new TooManyInstallations();
            else if (name.equals("Server.LSIDE"))
                throw new LicenseServerIDExists();
            else if (name.equals("Server.ILT"))
                throw new InvalidLicenseType();
            else if (name.equals("Server.ITV"))
                throw new InvalidTagValue();
            else if (name.equals("Server.LCK"))
                throw new LicenseLocked();
            else if (name.equals("Server.NoService"))
                throw new ServerCommunicationException("Invalid path to server", e);
            else if (name.equals("Server.NoEndpoint"))
                throw new ServerCommunicationException(e);
            else if (name.equals("Server.userException"))
                throw new ServerCommunicationException(e);
            else if (se.detail instanceof ConnectException)
                throw new ServerCommunicationException(e);
            else
            {
                // An unmapped fault code is logged with its node, actor, code name and reason,
                // then wrapped in InternalLimeError; a new server code needs its own branch above
                // to get a specific exception.
                LimeLogger.debug("UNHANDLED axis exception");
                LimeLogger.debug(se.getFaultNode());
                LimeLogger.debug(se.getFaultActor());
                LimeLogger.debug(name);
                LimeLogger.debug(se.getFaultReason());
                throw new InternalLimeError(e);
            }
        }
        else if (e instanceof RemoteException)
            throw new ServerCommunicationException(e);
        else
            throw new InternalLimeError(e);
    }
}
