/*
 * Holds the login name and screen name of the user in whose name widget instances are requested
 * and participants are registered.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.Serializable;

/**
 * A Wookie user: the login name identifies it, the screen name is shown.
 */
public class User implements Serializable {

    /**
     * Fixed so serialized copies stay readable as long as the fields keep matching.
     */
    private static final long serialVersionUID = 1L;

    private String loginName;
    private String screenName;

    public User() {
    }

    public User(String loginName, String screenName) {
        this.loginName = loginName;
        this.screenName = screenName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
