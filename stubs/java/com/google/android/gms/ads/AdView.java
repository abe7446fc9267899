/* Stand-in for AdMob's AdView (com.google.android.gms.ads): a plain view the size of its AdSize; loads are only logged. No network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdMob";
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) { super(context); }

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }

	/**
	 * Only logs; the SDK fetches and shows an ad here.
	 */
	public void loadAd(AdRequest request) { Log.d(TAG, "loadAd " + adUnitId + " " + adSize); }

	public void pause() { Log.d(TAG, "pause " + adUnitId); }

	public void resume() { Log.d(TAG, "resume " + adUnitId); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		if (adSize == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else setMeasuredDimension(Math.round(adSize.width * d), Math.round(adSize.height * d));
	}
}
