/* Stand-in for the Facebook Android SDK 3 (com.facebook): ties the active Session to an activity's lifecycle. onCreate leaves an active
 * session (CREATED) in place with this helper's callback. Plain, small, no network. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) { this.callback = callback; }
    public void onCreate(Bundle savedInstanceState) {
        Session s = Session.getActiveSession();
        if (s == null || s.isClosed()) Session.active = new Session(callback);
        else s.callback = callback;
    }
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
