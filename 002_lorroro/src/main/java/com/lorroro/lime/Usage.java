package com.lorroro.lime;

import com.lorroro.lime.client.Protection;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.InvalidTimeSpan;
import com.lorroro.lime.client.exception.InvalidUsageIdentifier;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.exception.ServerInternalError;

/**
 * This class provides access to a usage in the lime system. A usage can either
 *  be returned, failed, stopped or renewed.
 *
 * Note this is just a thin wrapper around the usage methods of the protection.
 */
public class Usage
{
    /** The Protection this class uses */
    private Protection prot;
    /** The Component this usage belongs to */
    private Component comp;
    /** The usage id */
    private String id;

    /**
     * Creates the Usage class, package protected.
     *
     * @param prot the Protection this class uses
     * @param comp the Component this usage belongs to
     * @param id the usage id
     */
    Usage(Protection prot, Component comp, String id)
    {
        // The id is stored as given. Every operation below reuses it for the protection call, so
        // it is fixed for the object's lifetime.
        this.comp = comp;
        this.prot = prot;
        this.id = id;
    }

    /**
     * Get the usage id
     * @return the usage id
     * @throws com.lorroro.lime.client.exception.IllegalLicensingStateException
     * @throws NoLicense
     */
    public String getId()
            throws IllegalLicensingStateException, NoLicense
    {
        Licensing.checkState(this.prot);

        // Every operation first checks the licensing state and then that the owning component is
        // installed; the protection is never called otherwise.
        if(!this.comp.isInstalled())
        {
            throw new IllegalLicensingStateException ("Component " + this.comp.getId () + " is not installed!");
        }
        return this.id;
    }

    /**
     * Fail the usage.
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws ServerCommunicationException
     * @throws InvalidUsageIdentifier
     * @throws InternalLimeError
     */
    public void failUsage()
            throws IllegalLicensingStateException, NoLicense,
            ServerCommunicationException, InvalidUsageIdentifier, InternalLimeError
    {
        Licensing.checkState(this.prot);

        if(!this.comp.isInstalled())
        {
            throw new IllegalLicensingStateException ("Component " + this.comp.getId () + " is not installed!");
        }

        try
        {
            // The catch blocks rethrow most checked types unchanged. A NoLicense from the
            // protection becomes IllegalLicensingStateException, and a ServerInternalError becomes
            // InternalLimeError, so neither reaches the caller in its raw form from this call.
            this.prot.failUsage(this.id);
        }
        catch(InvalidUsageIdentifier iui)
        {
            throw iui;
        }
        catch(NoLicense nl)
        {
            throw new IllegalLicensingStateException(nl);
        }
        catch(ServerCommunicationException sce)
        {
            throw sce;
        }
        catch(ServerInternalError lie)
        {
            throw new InternalLimeError(lie);
        }
        catch(InternalLimeError lie)
        {
            throw lie;
        }
    }

    /**
     * Return the usage.
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws InvalidUsageIdentifier
     * @throws ServerCommunicationException
     * @throws InternalLimeError
     * @see #stopUsage
     */
    public void returnUsage()
            throws IllegalLicensingStateException, NoLicense,
            InvalidUsageIdentifier,
            ServerCommunicationException, InternalLimeError
    {
        Licensing.checkState(this.prot);

        if(!this.comp.isInstalled())
        {
            throw new IllegalLicensingStateException ("Component " + this.comp.getId () + " is not installed!");
        }

        try
        {
            // Same exception mapping as failUsage.
            this.prot.returnUsage(this.id);
        }
        catch(InvalidUsageIdentifier iui)
        {
            throw iui;
        }
        catch(NoLicense nl)
        {
            throw new IllegalLicensingStateException(nl);
        }
        catch(ServerCommunicationException sce)
        {
            throw sce;
        }
        catch(ServerInternalError lie)
        {
            throw new InternalLimeError(lie);
        }
        catch(InternalLimeError lie)
        {
            throw lie;
        }
    }

    /**
     * Stop the usage.
     * @throws NoLicense
     * @throws InvalidLicenseType
     * @throws IllegalLicensingStateException
     * @throws InvalidUsageIdentifier
     * @throws ServerCommunicationException
     * @throws InternalLimeError
     * @see #returnUsage
     */
    public void stopUsage()
            throws IllegalLicensingStateException, NoLicense,
            InvalidLicenseType,
            InvalidUsageIdentifier,
            ServerCommunicationException, InternalLimeError
    {
        Licensing.checkState(this.prot);

        if(!this.comp.isInstalled())
        {
            throw new IllegalLicensingStateException ("Component " + this.comp.getId () + " is not installed!");
        }

        try
        {
            // Same mapping as failUsage. InvalidLicenseType is also passed through, since only
            // stopping can raise it here.
            this.prot.stopUsage(this.id);
        }
        catch(InvalidUsageIdentifier iui)
        {
            throw iui;
        }
        catch(NoLicense nl)
        {
            throw new IllegalLicensingStateException(nl);
        }
        catch(ServerCommunicationException sce)
        {
            throw sce;
        }
        catch(ServerInternalError lie)
        {
            throw new InternalLimeError(lie);
        }
        catch(InternalLimeError lie)
        {
            throw lie;
        }
        catch(InvalidLicenseType ilt)
        {
            throw ilt;
        }
    }

    /**
     * Renew the usage for the given time interval.
     * @param milliseconds the interval in milliseconds, sent in whole seconds
     * @throws InvalidTimeSpan
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws ServerCommunicationException
     * @throws InvalidUsageIdentifier
     * @throws InternalLimeError
     */
    public void renewUsage(long milliseconds)
            throws InvalidTimeSpan, IllegalLicensingStateException, NoLicense,
            ServerCommunicationException, InvalidUsageIdentifier,
            InternalLimeError
    {
        Licensing.checkState(this.prot);

        if(!this.comp.isInstalled())
        {
            throw new IllegalLicensingStateException ("Component " + this.comp.getId () + " is not installed!");
        }

        try
        {
            // Milliseconds are truncated to whole seconds: 1500 gives 1 and 999 gives 0. Past
            // Integer.MAX_VALUE seconds the int cast wraps: 2147483648000 ms gives 2147483648 s,
            // which becomes -2147483648.
            this.prot.renewUsage(this.id, (int)(milliseconds/1000));
        }
        catch(InvalidUsageIdentifier iui)
        {
            throw iui;
        }
        catch(NoLicense nl)
        {
            throw new IllegalLicensingStateException(nl);
        }
        catch(ServerCommunicationException sce)
        {
            throw sce;
        }
        catch(ServerInternalError lie)
        {
            throw new InternalLimeError(lie);
        }
        catch(InternalLimeError lie)
        {
            throw lie;
        }
        catch(InvalidTimeSpan its)
        {
            // InvalidTimeSpan is passed through unchanged, so the caller sees the protection's
            // verdict on the truncated seconds value.
            throw its;
        }
    }

    /**
     * Fail the usage.
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws ServerCommunicationException
     * @throws InvalidUsageIdentifier
     * @throws InternalLimeError
     */
    public void fail()
            throws IllegalLicensingStateException, NoLicense,
            ServerCommunicationException, InvalidUsageIdentifier,
            InternalLimeError
    {
        // Alias that runs the same checks and mapping as failUsage.
        failUsage();
    }

    /**
     * Return the usage.
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws InvalidUsageIdentifier
     * @throws ServerCommunicationException
     * @throws InternalLimeError
     * @see #stopUsage
     */
    public void returned()
            throws IllegalLicensingStateException, NoLicense,
            InvalidUsageIdentifier, ServerCommunicationException,
            InternalLimeError
    {
        // Alias for returnUsage.
        returnUsage();
    }

    /**
     * Stop the usage.
     * @throws NoLicense
     * @throws InvalidLicenseType
     * @throws IllegalLicensingStateException
     * @throws InvalidUsageIdentifier
     * @throws ServerCommunicationException
     * @throws InternalLimeError
     * @see #returnUsage
     */
    public void stop()
            throws IllegalLicensingStateException, NoLicense,
            InvalidLicenseType, InvalidUsageIdentifier,
            ServerCommunicationException, InternalLimeError
    {
        // Alias for stopUsage.
        stopUsage();
    }

    /**
     * Renew the usage for the given time interval.
     * @param milliseconds the interval in milliseconds
     * @throws InvalidTimeSpan
     * @throws IllegalLicensingStateException
     * @throws NoLicense
     * @throws ServerCommunicationException
     * @throws InvalidUsageIdentifier
     * @throws InternalLimeError
     */
    public void renew(long milliseconds)
            throws InvalidTimeSpan, IllegalLicensingStateException, NoLicense,
            ServerCommunicationException, InvalidUsageIdentifier,
            InternalLimeError
    {
        // Alias for renewUsage, with the same truncation to whole seconds.
        renewUsage(milliseconds);
    }

}
