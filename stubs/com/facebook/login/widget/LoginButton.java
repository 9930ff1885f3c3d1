/*
 * Plain stand-in for the Facebook SDK: the login button. A click can't reach Facebook, so it
 * answers at once: with the value of the "facebook.token" system property as the access token
 * when that is set, or as a cancelled login otherwise.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    /**
     * The system property that holds the token a login hands back.
     */
    private static final String TOKEN_PROPERTY = "facebook.token";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No permission dialog is shown here, so the permissions are not kept.
     */
    public void setReadPermissions(List<String> permissions) {

    }

    /**
     * Replaces any callback registered before. Results are handed over directly, so the callback
     * manager is not needed.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Runs any click listener, then ends the login at once.
     */
    @Override
    public boolean performClick() {
        super.performClick();

        if (callback != null) {
            String token = System.getProperty(TOKEN_PROPERTY);

            if (token == null || token.isEmpty()) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            }
        }

        return true;
    }
}
