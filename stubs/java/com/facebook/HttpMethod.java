/* Stand-in for the Facebook Android SDK 3 (com.facebook): Graph request methods. Plain, small, no network. */
package com.facebook;

public enum HttpMethod { GET, POST }
