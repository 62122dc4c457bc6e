/*
 * Sends an SMS as a single GET whose query string carries every gateway parameter, taken from
 * INTELI_* settings. After building and parsing the URI, it either hands the request to
 * TunnelHttpsThruProxyApacheImplementation when tunnelling is enabled or sends it itself with a
 * Netty 3 client. That client connects directly or through an HTTP proxy, writes the request and
 * blocks until the channel closes. URL, scheme and connection failures are logged and end the
 * method early.
 */
package com.raltarel.qp.notification.integration.sms.intelehttp;

import com.raltarel.qp.notification.integration.sms.AbstractSmsService;
import com.raltarel.qp.notification.integration.sms.NotificationEventType;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServiceInteleHttpImplementation extends AbstractSmsService {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	@Override
	public void sendSms(String mobileNumber, String message, String contentType, NotificationEventType ev) {
		
		// The request body stays empty, so the Content-Length header below is 0.
		String content = "";
		String urlText = Settings.getString("INTELI_host");
		String uriText = Settings.getString("INTELI_path");
		String price = Settings.getString("INTELI_price");
		String gateway = Settings.getString("INTELI_gwAttr");
		String userData = message;
		String customerId = Settings.getString("INTELI_customer");
		String customerPassword = Settings.getString("INTELI_pw");
		String encoding = Settings.getString("INTELI_encoding").trim();
		String proxyHost = Settings.getString("INTELI_PROXY_host").trim();
		// Parsed even when no proxy is used, so this setting must hold an integer, or
		// NumberFormatException escapes the method.
		int proxyPort = Integer.parseInt(Settings.getString("INTELI_PROXY_port"));
		String proxyScheme = Settings.getString("INTELI_PROXY_scheme");
		boolean viaProxyTunnel = Boolean.parseBoolean(Settings.getString("INTELI_PROXY_tunnel"));
		
		String proxyMethod = "GET";

		//Construct URI
		QueryStringEncoder encoder = new QueryStringEncoder(uriText);
		encoder.addParam("DestinationAddress", mobileNumber);
		encoder.addParam("Gateway", gateway);
		encoder.addParam("CustomerId", customerId);
		encoder.addParam("Password", customerPassword);
		encoder.addParam("Price", price);
		if (encoding.length() != 0) {
			encoder.addParam("encoding", encoding);
		}
		encoder.addParam("UserData", userData);
		
		boolean viaProxy = Boolean.parseBoolean(Settings.getString("INTELI_PROXY_enabled"));

		//Parse URI
		URI uri = null;
		try {
			// The host setting is joined directly to the encoded path and query, so it must
			// include the scheme. A bad URL is logged and nothing is sent.
			URL url = new URL(urlText + encoder.toString());
			uri = url.toURI();
		} catch (URISyntaxException e) {
			log.error("Unable to prepare URI", e);
			return;
		} catch (MalformedURLException e) {
			log.error("Unable to prepare URL", e);
			return;
		}
		// Port -1 means the URI has no explicit port, so 80 or 443 is filled in. Any other scheme
		// is rejected just below.
		String scheme = uri.getScheme() == null? "http" : uri.getScheme();
        String host = uri.getHost() == null? "localhost" : uri.getHost();
        int port = uri.getPort();
		if (port == -1) {
			if(scheme.equalsIgnoreCase("http")) {
				port = 80;
			} else if(scheme.equalsIgnoreCase("https")) {
				port = 443;
			}
		}

		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			log.error("Only HTTP(S) is supported");
			return;
		}
		
		// Tunnelling takes precedence over INTELI_PROXY_enabled, and the Netty path below is
		// skipped entirely.
		if(viaProxyTunnel){
			TunnelHttpsThruProxyApacheImplementation.execGetRequest(
					    scheme,
			            host,
			            port,
			            uri,
			            proxyMethod,
			            encoder.toString(),
			            proxyHost,
			            proxyPort,
			            proxyScheme);
			return;
		}
		
		//Setup Netty
		ClientBootstrap bootstrap = new ClientBootstrap(
		        new NioClientSocketChannelFactory(
		                Executors.newCachedThreadPool(),
		                Executors.newCachedThreadPool()));

		// The first flag is true unless the scheme is exactly "http".
		bootstrap.setPipelineFactory(new HttpClientPipelineFactory(!scheme.equals("http"), viaProxy));
		
		Channel channel = null;
		if(viaProxy){
			// The Proxy object only carries the address; the socket connects to the proxy host and
			// port.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			ChannelFuture futureProxy = bootstrap.connect(proxy.address());
			// Blocks until the connect attempt finishes, whether it succeeds or fails.
			Channel channelProxy = futureProxy.awaitUninterruptibly().getChannel();
			
			if (!futureProxy.isSuccess()) {
	            futureProxy.getCause().printStackTrace();
	            bootstrap.releaseExternalResources();
	            return;
			}
			
			if(log.isDebugEnabled()){
				log.debug("Connected to proxy: ["+ proxyHost + ":" + proxyPort + "]");
			}
			
			channel = channelProxy;
		} else {

			ChannelFuture futureNonProxy = bootstrap.connect(new InetSocketAddress(host, port));
			Channel channelNonProxy = futureNonProxy.awaitUninterruptibly().getChannel();

			if (!futureNonProxy.isSuccess()) {
	            futureNonProxy.getCause().printStackTrace();
	            bootstrap.releaseExternalResources();
	            return;
			}
			
			if(log.isDebugEnabled()){
				log.debug("Connected to: ["+ host + ":"+port + "]");
	
			}
			channel = channelNonProxy;
		}
		
		// The target is the absolute URI in both the direct and the proxy case. Connection: close
		// asks the server to close after responding, which ends the wait below.
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri.toASCIIString());
		ChannelBuffer buffer = ChannelBuffers.copiedBuffer(content, Charset.defaultCharset());
        request.addHeader("Content-Length", buffer.readableBytes());
        request.setHeader(HttpHeaders.Names.HOST, host);
        request.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        request.setHeader(HttpHeaders.Names.ACCEPT_ENCODING, HttpHeaders.Values.GZIP);
        request.setContent(buffer);

		log.info("Sending SMS message ["+ uri.getScheme() + "://" + uri.getHost() + (uri.getPort()<0? "":":"+uri.getPort()) + uri.getPath() + "]");

		if(log.isDebugEnabled()) {
			// Mask the gateway password before logging the query
			String query = uri.getRawQuery();
			// getRawQuery returns null when the URI has no query. The mask turns
			// "Password=abc&Price=1" into "Password=***&Price=1".
			if (query != null) {
				query = query.replaceAll("Password=[^&]*", "Password=***");
			}
			log.debug("Request query: [" + query + "]");
			log.debug("Request body: [" + content + "]");
			log.debug("Header details :");
			if(!request.getHeaderNames().isEmpty()){
				for (String name: request.getHeaderNames()) {
			    for (String value: request.getHeaders(name)) {
			    	log.debug("header: " + name + " = [" + value + "]");
			    }
			}
			}
		}
		
		channel.write(request);
		// Blocks the calling thread until the channel closes, normally after the server answers
		// and closes the connection.
		channel.getCloseFuture().awaitUninterruptibly();

		bootstrap.releaseExternalResources();
	}
}
