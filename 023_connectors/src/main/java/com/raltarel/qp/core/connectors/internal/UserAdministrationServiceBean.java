/*
 * Exposes user administration over REST as a stateless EJB that hands each call to the injected
 * UserManager and returns its result unchanged.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.UserDTO;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The users of the central server over REST, kept by the UserManager.
 */
@Stateless
@Local(UserAdministrationService.class)
public class UserAdministrationServiceBean implements UserAdministrationService {

    @EJB
    UserManager userManager;

    @Override
    public UserDTO createUser(UserDTO user) throws QException {
        // Creation also goes through updateUser, so create and update share one save path.
        return userManager.updateUser(user);
    }

    @Override
    public List<UserDTO> getUsers() throws QException {
        return userManager.getUsers();
    }

    @Override
    public UserDTO getUser(String userName) throws QException {
        return userManager.getUser(userName);
    }

    /**
     * The user named in the path is the one saved, whatever name the body carries.
     */
    @Override
    public UserDTO updateUser(String userName, UserDTO user) throws QException {
        // The given DTO itself is changed before saving, so a body naming "x" sent under the path
        // of "y" saves "y".
        user.setUsername(userName);
        return userManager.updateUser(user);
    }

    @Override
    public void deleteUser(String userName) throws QException {
        userManager.deleteUser(userName);
    }
}
