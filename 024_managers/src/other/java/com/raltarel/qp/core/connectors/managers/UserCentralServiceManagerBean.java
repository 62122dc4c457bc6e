/*
 * Provides user and account lookups for connectors by delegating to the injected UserManager,
 * either for the current caller or for a given user name.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.UserDTO;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class UserCentralServiceManagerBean implements UserCentralServiceManager {

    @EJB
    private UserManager userManager;

    @Override
    public User getCurrentUser() throws QException {
        // Copies the id, user name, first and last names, locale and direction from the current
        // account into a new connector User.
        Account account = userManager.getAccount();
        User user = new User();
        user.setId(account.getId());
        user.setUserName(account.getUserName());
        user.setFirstName(account.getFirstName());
        user.setLastName(account.getLastName());
        user.setLocale(account.getLocale());
        user.setDirection(account.getDirection());
        return user;
    }

    public Account getCurrentAccount() throws QException{
        return userManager.getAccount();
    }

    public User getUser(String userName) throws QException {
        UserDTO userDTO = userManager.getUser(userName);
        // Uses the four-argument constructor, so only the user name, first and last names and the
        // language's locale code are set; getLanguage must return non-null.
        User user = new User(userDTO.getUsername(), userDTO.getFirstName(), userDTO.getLastName(), userDTO.getLanguage().getLocaleCode());
        return user;
    }

    public Account getAccount(String userName) throws QException {
        Account account = userManager.getAccount(userName);
        return account;
    }

}
