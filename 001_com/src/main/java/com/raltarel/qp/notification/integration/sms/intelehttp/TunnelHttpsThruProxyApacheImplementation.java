/*
 * Sends one HTTP request to a target host through a proxy by tunnelling. It opens a plain
 * connection to the proxy and sends a CONNECT for the target host and port. If the reply is 2xx,
 * it layers TLS over the same socket and then sends the prepared request. All the work happens in
 * execGetRequest; the two private helpers only write response headers and the body at debug level.
 * The order matters: CONNECT must succeed, and the connection must be re-pointed at the target,
 * before the secure layer is added. Errors are logged, never thrown, and the connection is closed
 * in the finally block.
 */
package com.raltarel.qp.notification.integration.sms.intelehttp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class TunnelHttpsThruProxyApacheImplementation {
	
	private static final Logger log = LoggerFactory.getLogger(TunnelHttpsThruProxyApacheImplementation.class);
	
	public static void execGetRequest(String targetSchemeArg, String targetHostArg, int targetPortArg, URI targetUriArg, String targetMethodArg, String targetPathArg, String proxyHostArg, int proxyPortArg, String proxySchemeArg) {
		
		final String proxyHost = proxyHostArg;
		final int proxyPort = proxyPortArg;
		final String proxyScheme = proxySchemeArg;
		final String targetHost = targetHostArg;
		final String targetMethod = targetMethodArg;
		final String targetPath = targetPathArg;
		final int targetPort = targetPortArg;
		final String targetScheme = targetSchemeArg;
		final URI targetUri = targetUriArg;
		
		if (log.isDebugEnabled()) {
			log.debug("Tunnel request through proxy");
			log.debug("targetScheme: " + targetScheme);
			log.debug("targetHost: " + targetHost);
			log.debug("targetPort: " + targetPort);
			// targetUri must be non-null. It is dereferenced here and again before the request is
			// sent.
			log.debug("targetUri: " + targetUri.toASCIIString());
			log.debug("targetMethod: " + targetMethod);
			log.debug("targetPath: " + targetPath);
			log.debug("proxyHost: " + proxyHost);
			log.debug("proxyPort: " + proxyPort);
			log.debug("proxyScheme: " + proxyScheme);
		}

		final HttpHost target = new HttpHost(targetHost, targetPort, targetScheme);
		final HttpHost proxy = new HttpHost(proxyHost, proxyPort, proxyScheme);
		
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
		// The proxy is opened through this registry, so proxyScheme must be "http" or, once
		// registered below, "https".
		supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		SSLSocketFactory sf = null;
		
		try {
			// A null trust strategy keeps the default trust managers
			sf = new SSLSocketFactory((TrustStrategy) null, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (KeyManagementException e) {
			log.error("Unable to set-up SSL", e);
			return;
		} catch (UnrecoverableKeyException e) {
			log.error("Unable to set-up SSL", e);
			return;
		} catch (NoSuchAlgorithmException e) {
			log.error("Unable to set-up SSL", e);
			return;
		} catch (KeyStoreException e) {
			log.error("Unable to set-up SSL", e);
			return;
		}

		// The https scheme is registered only after the SSL factory is built; if that fails the
		// method has already returned.
		supportedSchemes.register(new Scheme("https", 443, sf));

		final HttpParams params = new SyncBasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Expect-continue is turned off so the request headers go out without waiting for a 100
		// reply.
		HttpProtocolParams.setUseExpectContinue(params, false);

		final ClientConnectionOperator scop = new DefaultClientConnectionOperator(supportedSchemes);

		final HttpRequest req = new BasicHttpRequest(targetMethod, targetPath, HttpVersion.HTTP_1_1);
		// The Host header carries only the host name, not the port.
		req.addHeader("Host", target.getHostName());
		req.addHeader("Agent", "Java/" + System.getProperty("java.version"));

		final HttpContext context = new BasicHttpContext();

		// The connection object is created outside the try so that the finally block can always
		// close it.
		final OperatedClientConnection conn = scop.createConnection();
		try {

			if (log.isDebugEnabled()) log.debug("Opening connection to proxy");
			// The null local address lets the system choose the outgoing interface.
			scop.openConnection(conn, proxy, null, context, params);

			// For example, host "api.host" with port 443 gives "api.host:443". A port of -1 would
			// produce ":-1", so callers must pass an explicit port.
			final String authority = target.getHostName() + ":" + target.getPort();
			final HttpRequest connect = new BasicHttpRequest("CONNECT", authority, HttpVersion.HTTP_1_1);
			connect.addHeader("Host", authority);

			if (log.isDebugEnabled()) log.debug("Tunnelling to target " + target);
			conn.sendRequestHeader(connect);
			conn.flush();

			if (log.isDebugEnabled()) log.debug("Receiving confirmation for tunnel");
			final HttpResponse connected = conn.receiveResponseHeader();

			if (log.isDebugEnabled()) printResponseHeader(connected);

			final int status = connected.getStatusLine().getStatusCode();

			// Any non-2xx reply, such as a 407, ends the call here, and the finally block still
			// closes the connection.
			if (status < 200 || status > 299) {
				if (log.isDebugEnabled()) log.debug("Unexpected status code " + status);
				return;
			}

			if (log.isDebugEnabled()) log.debug("Receiving response body (ignored)");
			// The body of the CONNECT reply is read off the wire before the tunnel is used.
			conn.receiveResponseEntity(connected);

			// A null socket keeps the current socket but records the target as the peer, with
			// secure=false until TLS is layered.
			conn.update(null, target, false, params);

			if (log.isDebugEnabled()) log.debug("Layering secure connection");
			// The TLS socket comes from the registered scheme named by the target's scheme, so
			// that scheme must be "https".
			scop.updateSecureConnection(conn, target, context, params);

			// Send sms message
			
			log.info("Sending SMS message [" + targetUri.getScheme() + "://" + targetUri.getHost() + (targetUri.getPort() < 0 ? "" : (":" + targetUri.getPort())) + targetUri.getPath() + "]");
			
			conn.sendRequestHeader(req);
			conn.flush();

			if (log.isDebugEnabled()) log.debug("Receiving response header");
			HttpResponse rsp = conn.receiveResponseHeader();

			if (log.isDebugEnabled()) printResponseHeader(rsp);

			// This attaches the response body stream to rsp so that getEntity can return it.
			conn.receiveResponseEntity(rsp);

			InputStream is = rsp.getEntity().getContent();
			
			// The body is read only when debug logging is on; otherwise the stream is closed
			// unread.
			if (log.isDebugEnabled()) log.debug("Response: " + convertStreamToString(is));

			is.close();

		} catch (Exception e) {

			log.error("Unexpected error whilst sending request", e);

		} finally {

			if (log.isDebugEnabled()) log.debug("Closing connection");

			try {
				conn.close();
			} catch (IOException e) {
				log.error("Unexpected error whilst closing connection", e);
				return;
			}

		}

	}

	/**
	 * The method repeats the debug check so it does nothing when called with debug logging off.
	 */
	private static final void printResponseHeader(HttpResponse rsp) {
		if (log.isDebugEnabled()) {
			log.debug("Response Headers");
			log.debug("Status: " + rsp.getStatusLine());
			Header[] headers = rsp.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				log.debug("Header: " + headers[i]);
			}
		}
	}

	@SuppressWarnings("resource")
	private static final String convertStreamToString(InputStream is) {

		// The "\A" delimiter matches only the start of input, so next() returns the whole stream;
		// an empty stream yields "". The caller closes the stream.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";

	}

}
