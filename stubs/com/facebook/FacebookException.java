/*
 * Plain stand-in for the Facebook SDK: the error handed to FacebookCallback.onError. The
 * stand-in's login never fails, so nothing here throws it.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

}
