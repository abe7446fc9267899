/*
 * Wraps a Google Analytics tracker: the constructor picks one of two tracking IDs by the debug
 * flag, and sendEvent sends an event hit through that tracker.
 */
package jp.ixdaro.Slash_of_the_Dragoon.util;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsWrapper {
    /**
     * Static, so every instance shares one tracker; each construction replaces it, and the
     * tracking ID of the last created instance applies to all of them.
     */
    private static Tracker mGaTracker = null;
    public GoogleAnalyticsWrapper(Context context, boolean debug) {
    	String trackingId;
    	if (debug) {
    		trackingId = "UA-42966628-2";
    	} else {
    		trackingId = "UA-42966628-1";
    	}

        mGaTracker = GoogleAnalytics.getInstance(context).getTracker(trackingId);
    }

    // Google Analytics上でのイベントを記録する
    public void sendEvent(String category, String action, String label, Long value) {
        final String LOG_TAG =  GoogleAnalyticsWrapper.class.getCanonicalName();
        Log.d(LOG_TAG, "sendEvent Start.");
        // value may be null, which is what PushDialogActivity passes for its button taps.
        mGaTracker.send(MapBuilder
                        .createEvent(category,     // イベントのカテゴリ. ユーザがイベントをタップするアプリ内要素
                                action,   // アクション.  ユーザがUI要素と対話する方法
                                label,    // ラベルは、トラッキングするイベントに関連付けられた、故意に曖昧な情報左カテゴリ
                                value)    // イベントに関連付ける値
                        .build());

        Log.d(LOG_TAG, "sendEvent end.");
    }
}
