/*
 * Plain stand-in for the Fabric SDK: a kit that Fabric.with starts, such as Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {

}
