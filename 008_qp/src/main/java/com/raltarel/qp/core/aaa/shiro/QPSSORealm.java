/*
 * Authenticates users by SPNEGO/Kerberos single sign-on, only when SSOUtil reports SSO enabled for
 * the configured data source. Initialisation builds a SpnegoAuthenticator from fixed options and
 * system properties. Authentication takes the servlet request and response out of the token's
 * credentials map, runs the SPNEGO handshake, and turns the resulting principal into a username
 * without its Kerberos realm. A failure, an unfinished handshake or disabled SSO each raise
 * AuthenticationException. setDataSource must be called before init, since both phases consult the
 * data source.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.SSOUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class QPSSORealm extends AuthenticatingRealm {
	
	private static final Logger logger = LoggerFactory.getLogger(QPSSORealm.class);
	
	private DataSource dataSource;
	
	/**
	 * Stays null when SSO is disabled or set-up failed; authentication then calls onInit again
	 * before using it.
	 */
	private transient SpnegoAuthenticator authenticator = null;
	
	/**
	 * Restricts this realm to SSOAuthenticationToken instances, so other token types are never
	 * handed to it.
	 */
	public boolean supports(AuthenticationToken token){  
        boolean supports = false;  
        if (token instanceof SSOAuthenticationToken) {  
            supports = true;  
        }  
        return supports;   
    } 
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onInit(){
		super.onInit();
		
		/** Only set up the SPNEGO authenticator when SSO is enabled **/
		if(SSOUtil.isSSOEnabled(dataSource)){
			try {
		        Map options = new HashMap();
	 			options.put("spnego.allow.basic", "true");
	 			options.put("spnego.allow.localhost", "true");
				options.put("spnego.allow.unsecure.basic", "false");
				options.put("spnego.login.client.module", "spnego-client");
				options.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf"));
				options.put("spnego.login.conf", System.getProperty("java.security.auth.login.config"));
				options.put("spnego.preauth.username", "preauth");
				options.put("spnego.preauth.password", "<PREAUTH_PASSWORD>");
				options.put("spnego.login.server.module", "spnego-server");
				options.put("spnego.prompt.ntlm", "true");
				options.put("spnego.allow.delegation", "true");
				options.put("spnego.logger.level", "1");
            	// The constructor is the only call here that throws the caught exceptions; each
            	// one is only logged and leaves authenticator null.
            	authenticator = new SpnegoAuthenticator(options);
            	
            	// Installed only after the authenticator was built, so the SSO matcher is in place
            	// only when set-up succeeded.
            	this.setCredentialsMatcher(new SSOCredentialsMatcher());

			}catch (LoginException le){
				logger.error("Failed to login during SSO pre-authentication: "+le.getMessage());
			}catch (GSSException gsse) {
				logger.error("GSS exception thrown during SSO pre-authentication: "+gsse.getMessage());
			}catch (PrivilegedActionException pae) {
				logger.error("Privileged action exception during SSO pre-authentication: "+pae.getMessage());
			}catch (FileNotFoundException fnfe) {
				logger.error("File not found exception during SSO pre-authentication: "+fnfe.getMessage());
			}catch (URISyntaxException uri) {
				logger.error("URI syntax exception during SSO pre-authentication: "+uri.getMessage());
			}
		}

	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
		
		if(SSOUtil.isSSOEnabled(dataSource)){
			// The token's credentials must be a HashMap holding the servlet request under
			// "request" and the response under "response"; the response is wrapped so that a
			// status written by the authenticator can be detected afterwards.
			HttpServletRequest httpRequest = (HttpServletRequest)((HashMap)token.getCredentials()).get("request");	
			final SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse(
					(HttpServletResponse)((HashMap)token.getCredentials()).get("response"));		
			
			SpnegoPrincipal principal = null;
			
			try{
				if(authenticator == null){ 
					this.onInit(); //retry in case the SSO service could not be initialized at startup
				}
				// Yields a principal once negotiation has finished; otherwise the authenticator
				// sets a status on spnegoResponse, which is checked below.
				principal = authenticator.authenticate(httpRequest, spnegoResponse);
			}catch(GSSException gsse){
				logger.error("GSS exception while performing SSO authentication: "+gsse.getMessage());
				throw new AuthenticationException(gsse);
			}catch(IOException ioe){
				logger.error("IO Exception while performing SSO authentication: "+ioe.getMessage());
				throw new AuthenticationException(ioe);
			}
			
			/** When the Spnego authenticator has set a response status, the handshake
			 *	 is not yet complete and the browser is expected to send another
			 *	 auth request with the new context.
			 */	
			if(spnegoResponse.isStatusSet()){
				throw new AuthenticationException("Context/auth loop not yet complete for SSO attempt");
			}else if (null == principal){
				logger.error("SSO principal was null.");
				throw new AuthenticationException("SSO principal was null.");
			}else{
				//Strip the Kerberos realm from the principal name
				String[] username = principal.getName().split("@",2);
				
				return new SimpleAuthenticationInfo(username[0], principal.getDelegatedCredential(), getName());
			}	
		}
		// Reached only when SSO is disabled.
		throw new AuthenticationException("SSO is not enabled, proceeding to next authentication realm.");
	}	
	
	/**
	 * Accepts any authentication info with a non-empty principal collection, because the SPNEGO
	 * handshake has already authenticated the user; no credentials are compared.
	 */
	private class SSOCredentialsMatcher implements CredentialsMatcher{	
		public boolean doCredentialsMatch(AuthenticationToken token,
				AuthenticationInfo info) {
			
			boolean isAuthenticated = false;
			
			if (!info.getPrincipals().isEmpty()) {
				isAuthenticated = true;
			}
			
			return isAuthenticated;
		}	
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
}
