/* Stand-in for the Facebook Android SDK 3 (com.facebook): runs a Request asynchronously. Plain, small, no network. */
package com.facebook;

public class RequestAsyncTask {
    private final Request request;
    public RequestAsyncTask(Request request) { this.request = request; }
    public void execute() { request.executeAsync(); }
}
