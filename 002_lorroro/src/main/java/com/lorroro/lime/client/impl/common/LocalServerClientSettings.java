package com.lorroro.lime.client.impl.common;

import com.lorroro.lime.Settings;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidPublicKeySent;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.lime.client.impl.ReadException;
import com.lorroro.lime.client.impl.StorageException;
import com.lorroro.lime.client.impl.storage.RegistryStorage;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.storage.StringStorage;
import com.lorroro.lime.client.impl.utils.DateUtil;
import com.lorroro.lime.client.impl.utils.Encryption;
import com.lorroro.soap.call.local.LocalCommunicationPortSoapBindingStub;
import com.lorroro.soap.call.local.SyncExpiryDate;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;

/**
 * These are connection settings for the local server. Name, port and path each fall back to their
 * default when unset.
 */
public class LocalServerClientSettings {
    /**
     * name of the local server
     */
    public String name = "";
    /**
     * integer port
     */
    public int port;
    /**
     * path required for interaction
     */
    public String path = "";
    /**
     * default name of the local server
     */
    public String defaultName = "";
    /**
     * default server port
     */
    public int defaultPort;
    /**
     * path on which the local server resides
     */
    public String defaultPath = "";

    /**
     * this function gets the port that
     * needs to be contacted. This gets the default port if current not defined
     *
     * @return Port to the local server
     */
    public int getPort() {
        // Zero or a negative port counts as unset.
        if (this.port <= 0) {
            return this.defaultPort;
        }
        return this.port;
    }// end getPort

    /**
     * This function gets the path for
     * the local server. This gets default path
     * incase current not defined
     *
     * @return the url path to the local server
     */
    public String getPath() {
        // A null or empty path counts as unset.
        if ((this.path == null) || (this.path.equals(""))) {
            return this.defaultPath;
        }
        return this.path;
    }// end getPath

    /**
     * This function gest the name of the local server that needs to be contacted. This gets
     * default name in-case current name not available
     *
     * @return name
     */
    public String getName() {
        if ((this.name == null) || (this.name.equals(""))) {
            return this.defaultName;
        }
        return this.name;
    } // end getName

    /**
     * This function stores the local server settings
     * to the user Registry.
     *
     * @param product the product details
     */
    public void storeToRegistry(Product product) {
        // string representing the local server name
        StringStorage localServerNameRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerClient"), "utf-8");
        // string representing the local server port
        StringStorage localServerPortRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerClientPort"), "utf-8");
        // string representing the local server path
        StringStorage localServerPathRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerPath"), "utf-8");

        // write settings to the registry
        localServerNameRegistry.write(this.name);
        // The port is stored as decimal text, and readFromRegistry parses it back. The registry
        // key names must match between the two methods.
        localServerPortRegistry.write(Integer.toString(this.port));
        localServerPathRegistry.write(this.path);
    }

    /**
     * This function reads the local server
     * settings from registry
     *
     * @param product the product details
     */
    public void readFromRegistry(Product product) {
        // string representing the local server name
        StringStorage localServerNameRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerClient"), "utf-8");
        // string representing the local server port
        StringStorage localServerPortRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerClientPort"), "utf-8");
        // string representing the local server path
        StringStorage localServerPathRegistry = new StringStorage(new RegistryStorage(product.productIdentifier + "_localServerPath"), "utf-8");

        // read the information from Registry.
        try {
            // A failed read leaves the current value as it was.
            this.name = localServerNameRegistry.read();
        }
        catch (ReadException re) {
        }

        // read the port    
        try {
            // Non-numeric text also keeps the previous port.
            this.port = Integer.parseInt(localServerPortRegistry.read());
        }
        catch (NumberFormatException nfe) {
        }
        catch (ReadException re) {
        }

        // read the path
        try {
            this.path = localServerPathRegistry.read();
        }
        catch (ReadException re) {
        }
    }// end readFromRegistry() 

    /**
     * this function returns the proxy
     *
     * @return instance to the stub
     * @throws com.lorroro.lime.client.exception.ServerCommunicationException on error
     */
    public LocalCommunicationPortSoapBindingStub getInstance() throws ServerCommunicationException {
        try {
            URL url = new URL(getURL());
            LocalCommunicationPortSoapBindingStub binding_ = new LocalCommunicationPortSoapBindingStub(url, null);

            // The configured timeout is in seconds and the stub takes milliseconds, so 30 becomes
            // 30000.
            binding_.setTimeout(Settings.getLocalServerSocketTimeout() * 1000);
            return binding_;
        }
        catch (MalformedURLException e) {
            // Both failure kinds are reported as communication errors here.
            throw new ServerCommunicationException(e);
        }
        catch (AxisFault e) {
            throw new ServerCommunicationException(e);
        }
    }// end getInstance

    /**
     * This function gets the URL of the local server.
     *
     * @return url of the local server
     */
    public String getURL() {
        String name = getName();
        String path = getPath();
        int port = getPort();
        // A leading slash is added if missing, so "lime" becomes "/lime" and "" becomes "/".
        if (path.length() == 0 || !path.startsWith("/")) {
            path = "/" + path;
        }
        // The local server is always contacted over https.
        return "https://" + name + ":" + port + path;
    }

    /**
     * Checks the validity of the given local server. This holds true if the
     * signature of the issued SyncExpiryTime verifies, for the expiry day or one of
     * the days around it, with the public key assigned with main server
     *
     * @param stor storage handler
     * @return is the sync time has correct signature by the main server key
     * @throws RemoteException          on remote error
     * @throws ServerCommunicationException   on server error
     * @throws InvalidPublicKeySent     on invalid key
     * @throws InternalLimeError on internal error
     */
    public boolean checkLocalServerValidity(StorageHandler stor) throws RemoteException, ServerCommunicationException, InvalidPublicKeySent, InternalLimeError {
        // get the sync expiry date and public key and place it in proper domain objects
        SyncExpiryDate date = this.getInstance().getSyncExpiryDate();
        // The sync date comes from a live call made first, so a network failure throws before any
        // verification.
        String publicKey = stor.getMainServerPublicKey();

        // boolean flag indicating whether or not the signature is valid.
        boolean isValid = false;

        // get the bytes to verify by calculating the day offsets
        int[] dayOffsets = {0, -1, 1};

        // verify the signature for the days around the expiry day until one matches
        for (int i = 0; (i < dayOffsets.length) && (isValid == false); i++) {
            // byte that is verified
            byte[] verifyBytes = DateUtil.getVerifyBytesFromDate(date.getSyncExpiryDate().getTime(), dayOffsets[i]);

            // check if the signature is correct
            isValid = Encryption.verifySignature(verifyBytes, Base64.decode(date.getSignature()), publicKey);
        }

        // The result is true if the signature verifies for the expiry day, the day before or the
        // day after, tried in that order.
        return isValid;
    }

    /**
     * This function saves the local server settings to storage
     *
     * @param stor handler to storage
     * @throws StorageException on storage error
     */
    public void save(StorageHandler stor) throws StorageException {
        // The raw fields are written, not the defaults, so an unset port is saved as 0.
        stor.beginItem("localserver");
        stor.addItem("name", this.name);

        stor.addItem("port", Integer.toString(this.port));
        stor.addItem("path", this.path);
        stor.endItem();
    }// end save
}// end LocalServerClientSettings
