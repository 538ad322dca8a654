// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

public class DialogError extends Throwable {
}
