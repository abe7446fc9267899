/* Stand-in for the cocos2d-x Android activity (org.cocos2dx.lib): a plain focusable View takes the GL surface's
   place and "GL thread" tasks run on the main looper. No GL, no renderer. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;
	protected View mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = new View(this);
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	public static Context getContext() {
		return sContext;
	}

	public void runOnGLThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public void showDialog(String title, String message) {
		runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show());
	}
}
