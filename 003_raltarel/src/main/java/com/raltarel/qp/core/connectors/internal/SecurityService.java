/*
 * Declares the REST security resource under /security, with routes for the session account, login,
 * logout, account lookup by user name, and session keep-alive and checks. Most routes take an
 * optional token query parameter that names a session. It extends the core security service
 * interface, so one bean serves both contracts.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(SecurityService.PATH)
public interface SecurityService extends com.raltarel.qp.core.aaa.SecurityService {

    public static final String PATH = "/security";

    /**
     * The token is optional; the implementation falls back to the current subject when it is
     * absent.
     */
    @GET
    @Path("/account")
    @Produces({ MediaType.APPLICATION_JSON })
    Account getSessionAccount(@QueryParam("token") String token) throws Exception;

    /**
     * POST with the token as a query parameter, with no request body.
     */
    @POST
    @Path("/login")
    @Produces({ MediaType.APPLICATION_JSON })
    Account login(@QueryParam("token") String token) throws Exception;

    /**
     * Mapped to DELETE and returns no content.
     */
    @DELETE
    @Path("/logout")
    @Produces({ MediaType.APPLICATION_JSON })
    void logout(@QueryParam("token") String token);

    /**
     * Looks an account up by the user name in the path, independent of any session.
     */
    @GET
    @Path("/account/{userName}")
    @Produces({ MediaType.APPLICATION_JSON })
    Account getAccount(@PathParam("userName") String userName) throws Exception;

    /**
     * Touch (keep alive) session represented by specified <i>token</i> <br>
     * This value should reference exactly session represented by same execution context as <code>getSessionAccount</code>
     * and <code>login</code>
     *
     * @param sessionToken
     *            token, to distinguish given <i>token</i> session among another sessions, served by this service
     */
    @PUT
    @Path("/session")
    @Produces({ MediaType.APPLICATION_JSON })
    public void touchSession(@QueryParam("token") String sessionToken);

    /**
     * Returns session check result
     *
     * @param sessionToken
     *            token, to distinguish given <i>token</i> session among another sessions, served by this service
     */
    @GET
    @Path("/session")
    @Produces({ MediaType.APPLICATION_JSON })
    public SessionCheckResult checkSession(@QueryParam("token") String sessionToken);

}
