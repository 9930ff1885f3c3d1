/*
 * Plain stand-in for the Facebook SDK: the login session holder. The stand-in keeps no session,
 * so logging out has nothing to clear.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {

    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {

    }
}
