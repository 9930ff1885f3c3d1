/*
 * Plain stand-in for Google Play services: the result of a call that may finish later.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {

    /**
     * Blocks until the result is there or the time has passed.
     */
    public abstract R await(long time, TimeUnit units);
}
