/*
 * Exposes user administration to a GWT client through RPC, forwarding each call to the injected
 * UserManager or CentralSystemManager beans. Results come back as DTOs and are converted to the
 * client-side UI types by one UserMapper shared by all requests and servlet instances. Server
 * QExceptions become QGwtExceptions carrying a message key for the client, mostly through
 * translateQException. deleteUser, getUserLanguages, generatePinCode and
 * getUserNameValidationPattern choose their keys inline instead. In several methods other
 * unexpected exceptions become a general key with error code -1.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.aaaconfig.client.rpc.UserRpc;
import com.raltarel.q.aaaconfig.server.UserMapper;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserValidationPatternUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.TinyUserDTO;
import com.raltarel.qp.usermgmt.api.UserDTO;
import com.raltarel.qp.usermgmt.api.UserLanguageDTO;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "userController", urlPatterns = { "/aaaconfig/users" })
public class UserRpcServlet extends RemoteServiceServlet implements UserRpc {

    private static final long serialVersionUID = 7093106532408600247L;

    private static final Logger log = LoggerFactory.getLogger(UserRpcServlet.class);

    @EJB
    private UserManager userManager;

    @EJB
    private CentralSystemManager systemManager;

    // Static, so one mapper instance is used concurrently by every request thread.
    private static UserMapper userMapper = new UserMapper();

    @Override
    public List<TinyUserUI> getUsers(String filter, String orderByField, Boolean orderAscending, Integer from,
            Integer to) throws QGwtException {
        try {
            // from and to are passed through unchanged as the paging window, and getUserCount with
            // the same filter gives the total for paging.
            List<TinyUserDTO> userDtos = userManager.getUsers(filter, orderByField, orderAscending, from, to);
            return userMapper.transformListTinyUserDtoToUi(userDtos);
        } catch (QException error) {
            QGwtException gwtException = translateQException(error);
            throw gwtException;
        }
    }

    @Override
    public Long getUserCount(String filter) throws QGwtException {
        try {
            return userManager.getUserCount(filter);
        } catch (QException e) {
            QGwtException gwtException = translateQException(e);
            throw gwtException;
        }
    }

    @Override
    public UserUI getUser(final String username) throws QGwtException {
        try {
            UserDTO user = userManager.getUser(username);
            return userMapper.dtoToUi(user);
        } catch (QException error) {
            QGwtException gwtException = translateQException(error);
            throw gwtException;
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
    public String updateUser(UserUI user) throws QGwtException {
        try {
            UserDTO toUpdate = userMapper.uiToDto(user);
            UserDTO updatedUser = userManager.updateUser(toUpdate);
            // Returns the username from the stored result, not from the input object.
            return updatedUser.getUsername();
        } catch (QException qe) {
            log.info("Save user failed " + qe.getMessage());
            // Only QExceptions reach this logging, and the translated key is what the client sees.
            log.info("QExceptionCode: " + qe.getQExceptionCode().getCode());
            QGwtException translatedException = translateQException(qe);
            throw translatedException;
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
    public void deleteUser(final String username) throws QGwtException {

        try {
            log.debug("Deleting user: " + username);
            userManager.deleteUser(username);
            return;
        } catch (QException qe) {
            // Deletion maps its own codes instead of using translateQException. E2008 and E1111
            // both give the branch key, E1110 gives the self key, and any other code gives a
            // generic key that keeps the server error code.
            if (qe.getQExceptionCode().equals(QExceptionCode.E2008)) {
                throw new QGwtException("error.deleteUserFailed.branch", qe.getErrorCode());
            } else if (qe.getQExceptionCode().equals(QExceptionCode.E1110)) {
                throw new QGwtException("error.deleteUserFailed.self", qe.getErrorCode());
            } else if (qe.getQExceptionCode().equals(QExceptionCode.E1111)) {
                throw new QGwtException("error.deleteUserFailed.branch", qe.getErrorCode());
            } else {
                throw new QGwtException("some.error.key", qe.getErrorCode());
            }
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.general.error.key", -1);
        }

    }

    @Override
    public List<UserLanguageUI> getUserLanguages() throws QGwtException {
        // Copies the mapped list into a fresh ArrayList before returning it.
        List<UserLanguageUI> userLanguages = new ArrayList<UserLanguageUI>();
        try {
            List<UserLanguageDTO> languageDtos = userManager.getLanguages();
            userLanguages.addAll(userMapper.dtoToUi(languageDtos));
            return userLanguages;
        } catch (QException error) {
            throw new QGwtException("some.error.key", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
    public Integer generatePinCode(Integer userId) throws QGwtException {
        try {
            return userManager.generatePinCode(userId);
        } catch (QException qe) {
            // Every QException becomes the same key with code -1, and the server error code is
            // dropped.
            throw new QGwtException("generate.logincode.error", -1);
        }
    }

    @Override
    public String getUserNameValidationPattern() throws QGwtException {
        try {
            return userManager.getUserNameValidationPattern();
        } catch (QException e) {
            throw new QGwtException("some.general.error.key", -1);
        }
    }
    
    @Override
    public UserValidationPatternUI getUserValidationPattern() throws QGwtException {
        // Stays null when the lookup fails, so a failed lookup does not reach the client as an
        // error.
        SystemParameter usernameValidationPattern = null;
        try {
            usernameValidationPattern = systemManager
                    .getSystemParameterForDefaultAgentProfile("aaa.user.usernameValidationPattern");
        } catch (QException e) {
            log.error("Could not get the username validation pattern from server. Client will use default value");
        }
        UserValidationPatternUI usernameValidationPatternUi = new UserValidationPatternUI();
        // When no parameter was found, the returned object has no pattern set, and per the log
        // message above the client then uses its default.
        if (usernameValidationPattern != null) {
            usernameValidationPatternUi.setValidationPattern(usernameValidationPattern.getValue());
        }

        return usernameValidationPatternUi;
    }

    // Chooses a client message key from the exception code and, for E5002 and E5000, from the
    // first parameter. For example, E5000 with "password" gives user.password.validation.failure.
    // Codes not listed below give some.error.key, and each constructed exception carries over the
    // server error code.
    private QGwtException translateQException(final QException qe) {
        QGwtException translatedException = null;

        if (qe.getQExceptionCode().equals(QExceptionCode.E2002)) {
            translatedException = new QGwtException("user.save.error.exists", qe.getErrorCode());
        } else if (qe.getQExceptionCode().equals(QExceptionCode.E5002)) {
            if (qe.getParameters().get(0).equals("logincode")) {
                translatedException = new QGwtException("user.duplicate.logincode", qe.getErrorCode());
            } else if (qe.getParameters().get(0).equals("username")) {
                translatedException = new QGwtException("user.save.error.exists", qe.getErrorCode());
            }
        } else if (qe.getQExceptionCode().equals(QExceptionCode.E5000)) {
            if (qe.getParameters().get(0).equals("username")) {
                translatedException = new QGwtException("user.username.validation.failure", qe.getErrorCode());
            } else if (qe.getParameters().get(0).equals("password")) {
                translatedException = new QGwtException("user.password.validation.failure", qe.getErrorCode());
            } else if (qe.getParameters().get(0).equals("logincode")) {
                translatedException = new QGwtException("user.logincode.validation.failure", qe.getErrorCode());
            } else if (qe.getParameters().get(0).equals("logincodeformat")) {
                translatedException = new QGwtException("user.logincode.not.integer", qe.getErrorCode());
            } else if (qe.getParameters().get(0).equals("userdata")) {
                // For userdata the second parameter is forwarded as a message parameter so the
                // client text can include it. E5000 with userdata therefore needs at least two
                // parameters.
                List<String> parameters = new ArrayList<String>();
                parameters.add(qe.getParameters().get(1));
                translatedException = new QGwtException("user.userdata.validation.failure", qe.getErrorCode(),
                        parameters);
            }
        } else if (qe.getQExceptionCode().equals(QExceptionCode.E1112)) {
            translatedException = new QGwtException("user.save.error.no.branches", qe.getErrorCode());
        } else if (qe.getQExceptionCode().equals(QExceptionCode.E2009)) {
            // E2009 shares the "already exists" key with E2002 and with E5002 plus "username".
            translatedException = new QGwtException("user.save.error.exists", qe.getErrorCode());
        } else {
            translatedException = new QGwtException("some.error.key", qe.getErrorCode());
        }

        return translatedException;
    }

    @Override
    public UserBranchGroupUI getBranchGroup(String branchGroupName) throws QGwtException {
        try {
            // The bean's result for the given name goes straight through the mapper, and
            // QExceptions use the shared translation.
            return userMapper.transformBranchGroupDtoToUi(userManager.getEmptyBranchGroup(branchGroupName));
        } catch (QException e) {
            throw translateQException(e);
        }
    }

}
