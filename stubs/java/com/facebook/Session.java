/* Stand-in for the Facebook Android SDK 3 (com.facebook): the login session of one stand-in user. Opening makes a
 * token; state changes reach the status callback posted to the main looper. Plain, small, no network. */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    static Session active;
    final String uid = "100000000000001", name = "Stand-in User";
    StatusCallback callback;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<>();
    private String token;
    private Date expires;

    Session(StatusCallback callback) { this.callback = callback; }

    public static Session getActiveSession() { return active; }
    public boolean isOpened() { return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED; }
    public boolean isClosed() { return state == SessionState.CLOSED; }
    public SessionState getState() { return state; }
    public String getAccessToken() { return token; }
    public Date getExpirationDate() { return expires; }
    public List<String> getPermissions() { return new ArrayList<>(permissions); }

    /**
     * Grants every permission asked at once, with no login screen and no chance for the user to
     * refuse, unlike the SDK.
     */
    public void openForRead(OpenRequest request) {
        if (request.callback != null) callback = request.callback;
        grant(request.permissions, SessionState.OPENED);
    }

    /**
     * Opens at once with no permissions, ignoring the activity and allowLoginUI; the SDK shows its
     * login UI when allowed and can end in failure or cancellation.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        active = new Session(callback);
        active.grant(new ArrayList<>(), SessionState.OPENED);
        return active;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (isOpened()) grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
        else deliver(new FacebookException("Session is not open"));
    }

    // As after the login screen: the permissions are granted, a new token is made and the callback told.
    private void grant(List<String> asked, SessionState to) {
        for (String p : asked) if (!permissions.contains(p)) permissions.add(p);
        token = UUID.randomUUID().toString();
        expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        state = to;
        Log.d("Facebook", "session " + to + " user=" + uid + " permissions=" + permissions + " token=" + token);
        deliver(null);
    }

    private void deliver(Exception e) {
        SessionState s = state;
        new Handler(Looper.getMainLooper()).post(() -> { if (callback != null) callback.call(this, s, e); });
    }

    public interface StatusCallback { void call(Session session, SessionState state, Exception exception); }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<>();
        StatusCallback callback;
        public OpenRequest(Activity activity) {}
        public OpenRequest setPermissions(List<String> permissions) { this.permissions = permissions; return this; }
        public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        public NewPermissionsRequest(Activity activity, List<String> permissions) { this.permissions = permissions; }
    }
}
