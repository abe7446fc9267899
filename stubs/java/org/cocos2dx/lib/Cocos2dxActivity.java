/* Stand-in for the cocos2d-x Android activity (org.cocos2dx.lib): a plain focusable View takes the GL surface's
   place and "GL thread" tasks run on the main looper. No GL, no renderer. Like the engine's GL view, the view takes
   the back and menu keys and tells the game of each key-down ("keyDown <code>" under tag "game"). */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;
	protected View mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = new View(this) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (!isGameKey(keyCode)) {
					return super.onKeyDown(keyCode, event);
				}
				Log.i("game", "keyDown " + keyCode);
				return true;
			}

			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				return isGameKey(keyCode) || super.onKeyUp(keyCode, event);
			}
		};
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	private static boolean isGameKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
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
