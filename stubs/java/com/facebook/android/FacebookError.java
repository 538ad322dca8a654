// Part of the Facebook SDK stand-in (see Facebook.java).
package com.facebook.android;

public class FacebookError extends RuntimeException {
  public FacebookError(String message) {
    super(message);
  }
}
