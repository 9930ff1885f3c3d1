/*
 * Plain stand-in for the Facebook SDK: its login can't complete without Facebook, so the login
 * button answers at once from the "facebook.token" system property (see LoginButton).
 */
package com.facebook;

import android.content.Context;

/**
 * Entry point of the SDK.
 */
public final class FacebookSdk {
    private FacebookSdk() {

    }

    /**
     * Nothing to set up: no Facebook application is reached from here.
     */
    public static void sdkInitialize(Context applicationContext) {

    }
}
