/*
 * Plain stand-in for Google Play services: the status of a finished call.
 */
package com.google.android.gms.common.api;

public final class Status {
    /**
     * 0 means success.
     */
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null when there is nothing to tell, as for a success.
     */
    public String getStatusMessage() {
        return statusMessage;
    }
}
