/* Stand-in for the Facebook Android SDK 3 (com.facebook): session states. Plain, small, no network. */
package com.facebook;

public enum SessionState { CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED }
