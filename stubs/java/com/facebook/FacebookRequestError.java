/* Stand-in for the Facebook Android SDK 3 (com.facebook): error answered by a Graph request. Plain, small, no network. */
package com.facebook;

public class FacebookRequestError {
    private final String message;
    FacebookRequestError(String message) { this.message = message; }
    public String getErrorMessage() { return message; }
}
