/* Stand-in for the Facebook Android SDK 3 (com.facebook): SDK error. Plain, small, no network. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
