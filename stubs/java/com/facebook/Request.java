/* Stand-in for the Facebook Android SDK 3 (com.facebook): a Graph API request answered by a small local Graph for
 * the session's user: "fql" gives the user, a POST to "me/feed" makes a post. Callbacks come on the main
 * looper. Plain, small, no network. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Graph answers come from a fixed local user and a process-wide post counter, not from the Graph
 * API over the network as in the SDK.
 */
public class Request {
    private static int posts;
    private final Session session;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle params;

    public Request(Session session, String path, Bundle params, HttpMethod method, Callback callback) {
        this.session = session; this.path = path; this.params = params != null ? params : new Bundle();
        this.method = method; this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String path, Callback callback) {
        return new Request(session, path, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle params) { this.params = params; }

    /**
     * Returns nothing, where the SDK's executeAsync returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private Response answer() {
        Log.d("Facebook", method + " " + path + " " + params);
        if (session == null || !session.isOpened()) return error("Session is not open");
        if (path.equals("fql"))
            return ok(Map.of("data", List.of(Map.of("uid", session.uid, "name", session.name))));
        if (path.equals("me/feed") && method == HttpMethod.POST) {
            if (!session.getPermissions().contains("publish_actions")) return error("Requires extended permission: publish_actions");
            if (TextUtils.isEmpty(params.getString("message")) && TextUtils.isEmpty(params.getString("link")))
                return error("A feed post needs a message or a link");
            String id = session.uid + "_" + ++posts;
            Log.d("Facebook", "posted " + id + " " + params);
            return ok(Map.of("id", id));
        }
        return error("Unknown path: " + path);
    }

    private static Response ok(Map<String, ?> json) {
        JSONObject o = new JSONObject(json);
        return new Response(() -> o, null);
    }

    private static Response error(String message) { return new Response(null, new FacebookRequestError(message)); }

    public interface Callback { void onCompleted(Response response); }
}
