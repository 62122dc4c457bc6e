/*
 * JAX-RS contract for user administration under /adm/aaa/users, exchanging UserDTO as JSON. POST
 * on the collection creates a user and GET lists all users. GET, PUT and DELETE on /{userName}
 * read, replace or remove one user. In an update, the user name in the path identifies the user
 * separately from the body. Failures surface as QException.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.UserDTO;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/adm/aaa/users")
public interface UserAdministrationService {

    @POST
    @Path("/")
    @Consumes("application/json")
    @Produces("application/json")
    public UserDTO createUser(UserDTO user) throws QException;

    @GET
    @Path("/")
    @Produces("application/json")
    public List<UserDTO> getUsers() throws QException;

    @GET
    @Path("/{userName}")
    @Produces("application/json")
    public UserDTO getUser(@PathParam("userName") String userName) throws QException;

    @PUT
    @Path("/{userName}")
    @Consumes("application/json")
    @Produces("application/json")
    public UserDTO updateUser(@PathParam("userName") String userName, UserDTO user) throws QException;

    @DELETE
    @Path("/{userName}")
    public void deleteUser(@PathParam("userName") String userName) throws QException;
}
