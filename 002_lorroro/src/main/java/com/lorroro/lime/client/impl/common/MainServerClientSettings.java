package com.lorroro.lime.client.impl.common;

import com.lorroro.lime.Settings;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.ServerCommunicationException;
import com.lorroro.soap.call.main.LimeCommunicationPortSoapBindingStub;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis.AxisFault;

/**
 * This class represents the main server settings that encapsulates
 * the name, port and uri of the top level
 * LiME server on which the remote calls for activation and deactivation are made.
 */
public class MainServerClientSettings {
    /**
     * name where the top level server is available
     */
    public String name;
    /**
     * port on which the top level server is available
     */
    public int port;
    /**
     * url of the top level server for interaction
     */
    public String path;
    /*
     * this boolean indicates whether or not secure sockets layer are used for
     * communication to the main server.
     */
    public boolean useHTTPs = true;

    /**
     * this function returns the proxy object bound to the stub
     *
     * @return proxy to make calls against the server.
     * @throws ServerCommunicationException if the stub cannot be created
     * @throws InternalLimeError on Internal error
     */
    public LimeCommunicationPortSoapBindingStub getInstance() throws ServerCommunicationException, InternalLimeError {
        try {
            URL url = new URL(getURL());
            LimeCommunicationPortSoapBindingStub binding_ = new LimeCommunicationPortSoapBindingStub(url, null);
            // The configured timeout is in seconds and the stub takes milliseconds.
            binding_.setTimeout(Settings.getMainServerSocketTimeout() * 1000);
            return binding_;
        }
        catch (MalformedURLException e) {
            // A malformed URL comes from these settings, so it is reported as an internal error.
            // Only a stub creation fault counts as a communication error.
            throw new InternalLimeError(e);
        }
        catch (AxisFault e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * constructs and returns the proper url. This add http or https depending on the
     * current settings as so on
     *
     * @return URL formatted as per the settings as so on
     */
    public String getURL() {
        String urlString;
        // get http or https ok
        if (this.useHTTPs) {
            // useHTTPs defaults to true.
            urlString = "https://";
        }
        else {
            urlString = "http://";
        }

        // add host name, port and path
        return urlString + this.name + ":" + this.port + this.path;
    }
}// end MainServerClientSettings
