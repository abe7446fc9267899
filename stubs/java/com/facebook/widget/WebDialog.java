/* Stand-in for the Facebook Android SDK 3 (com.facebook): the requests web dialog, as a plain AlertDialog showing
 * what is sent: "Send" completes with a "request" id, "Cancel" or cancelling with a
 * FacebookOperationCanceledException. Plain, small, no network. */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * A plain AlertDialog, where the SDK shows the requests page in a WebView.
 */
public class WebDialog extends AlertDialog {
    private static int requests;

    WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
        super(context);
        String to = params.getString("to");
        setMessage(params.getString("title") + "\n" + params.getString("message") + (to != null ? "\nto: " + to : ""));
        setButton(BUTTON_POSITIVE, "Send", (d, w) -> {
            if (session == null || !session.isOpened()) { listener.onComplete(null, new FacebookException("Session is not open")); return; }
            Bundle values = new Bundle();
            // Request ids count up from 1 across all dialogs in the process, unlike the SDK, where
            // the id comes from Facebook's servers.
            values.putString("request", String.valueOf(++requests));
            if (to != null) values.putString("to", to);
            Log.d("Facebook", "app request " + values + " " + params);
            listener.onComplete(values, null);
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (d, w) -> listener.onComplete(null, new FacebookOperationCanceledException("User canceled the request")));
        setOnCancelListener(d -> listener.onComplete(null, new FacebookOperationCanceledException("User canceled the request")));
    }

    public interface OnCompleteListener { void onComplete(Bundle values, FacebookException error); }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context; this.session = session; this.params = params;
        }
        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) { this.listener = listener; return this; }
        public WebDialog build() { return new WebDialog(context, session, params, listener); }
    }
}
