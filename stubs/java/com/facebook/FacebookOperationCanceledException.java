/* Stand-in for the Facebook Android SDK 3 (com.facebook): the user cancelled an operation. Plain, small, no network. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) { super(message); }
}
