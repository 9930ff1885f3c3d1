/*
 * Plain stand-in for the Facebook SDK: the access token of a finished login.
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /**
     * The token string that the sign-in service exchanges for its own credentials.
     */
    public String getToken() {
        return token;
    }
}
