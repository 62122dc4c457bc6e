/*
 * Gives access to user data held by the injected UserManager, either for the current caller or for
 * a named user. getCurrentUser copies the current Account field by field into a new User. getUser
 * builds a User from the UserDTO's username, names and language locale code. The two account
 * methods return UserManager's Account as it comes.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.UserDTO;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local( value = UserCentralServiceManager.class )
public class UserCentralServiceManagerBean implements UserCentralServiceManager {

    @EJB
    private UserManager userManager;

    @Override
    public User getCurrentUser() throws QException{
        Account account = userManager.getAccount();
        User user = new User();
        user.setId( account.getId() );
        user.setUserName( account.getUserName() );
        user.setFirstName( account.getFirstName() );
        user.setLastName( account.getLastName() );
        user.setLocale( account.getLocale() );
        user.setDirection( account.getDirection() );
        return user;
    }

    @Override
    public Account getCurrentAccount() throws QException{        
        return userManager.getAccount();
    }

    /**
     * Unlike getCurrentUser, this passes only the username, first and last name and the language's
     * locale code to the User.
     */
    public User getUser( String userName ) throws QException{
        UserDTO userDto = userManager.getUser( userName );
        return new User( userDto.getUsername(), userDto.getFirstName(), userDto.getLastName(), userDto.getLanguage()
            .getLocaleCode() );
    }

    public Account getAccount( String userName ) throws QException{
        return userManager.getAccount( userName );
    }
}
