/*
 * Robolectric tests of the game activity's platform side, driven through the harness's game
 * controller and SlashOfDragoon's static calls. They cover startup wiring, music on resume and
 * focus, teardown, the back and power keys, opening a URL and copying to the clipboard, device
 * queries, and screen sleep and orientation. The assertions read log lines by tag and the state of
 * Robolectric shadows.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import jp.ixdaro.Slash_of_the_Dragoon.view.WebViewLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends GameHarness {
	@Test
	public void startsWithItsSdksAndLayers() {
		// Startup must initialize each SDK, checked through its log tag, and billing setup must
		// finish with response 0.
		assertTrue(logs("Crittercism").get(0).startsWith("initialize YOUR_CRITTERCISM_APP_ID"));
		assertTrue(logs("MobileAppTracker").contains("trackInstall advertiser=YOUR_MAT_ADVERTISER_ID"));
		assertTrue(logs("IabHelper").contains("Setup finished: Setup successful. (response: 0)"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(3, content.getChildCount());	// the GL view, the banner layer, the web layer
		assertTrue(content.getChildAt(2) instanceof WebViewLayout);
		// The version name and the version code both come back as strings.
		assertEquals("1.0", SlashOfDragoon.getAppVersionName());
		assertEquals("1", SlashOfDragoon.getAppVersionCode());
	}

	@Test
	public void musicResumesAtOnceOrOnTheNextFocus() {
		// Resuming after a pause that kept focus resumes the music once. After a pause that lost
		// focus, resume only notifies that the app is active, and the music waits for the next
		// focus gain; a second focus gain does not resume it again.
		game.windowFocusChanged(true).pause();
		ShadowLog.clear();
		game.resume();
		assertEquals(1, Collections.frequency(logs("game"), "resumeBackgroundMusic"));	// focus was kept
		game.pause().windowFocusChanged(false);
		ShadowLog.clear();
		game.resume();
		assertFalse(logs("game").contains("resumeBackgroundMusic"));
		assertTrue(logs("game").contains("notifyApplicationDidBecomeActive"));
		game.windowFocusChanged(true).windowFocusChanged(true);
		assertEquals(1, Collections.frequency(logs("game"), "resumeBackgroundMusic"));
	}

	@Test
	public void destroyAfterStopDisposesBillingAndEndsTheProcess() {
		game.pause().stop().destroy();
		// The one unbound connection is the billing service binding, released on destroy; the
		// process is killed afterwards.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backGoesBackInTheWebViewThenClosesIt() {
		SlashOfDragoon.addWebView("http://127.0.0.1/a");
		// The web layer is looked up only after idle() has let the posted work run.
		idle();
		WebView web = ((WebViewLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(2)).getWebView();
		// While the web view can go back, Back is consumed and goes back one page; once it cannot,
		// Back closes the layer and the game hears callBackBrowserClose.
		shadowOf(web).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(logs("game").contains("callBackBrowserClose"));
		// A power key press flagged as a long press, with repeat count 1, must reach the game as
		// notifyPowerKeyLongPress.
		KeyEvent power = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS);
		activity.onKeyDown(KeyEvent.KEYCODE_POWER, power);
		assertTrue(logs("game").contains("notifyPowerKeyLongPress"));
	}

	@Test
	public void launchUrlAndCopyClipboard() {
		// The URL must open through an ACTION_VIEW intent, and the copied text must land on the
		// clipboard with a toast; idle() runs the posted work before the checks.
		SlashOfDragoon.launchUrl("https://example.com/news");
		SlashOfDragoon.copyClipboard("INQ-42");
		idle();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://example.com/news", i.getDataString());
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INQ-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.MESSAGE_TOAST_COPIED_INQUIRY_CODE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceAnswers() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			// The default locale and time zone are changed here and restored in finally so that
			// other tests keep theirs. A Korean locale gives ko and KR, and a French one falls
			// back to en.
			Locale.setDefault(Locale.KOREA);
			assertEquals("ko", SlashOfDragoon.getLanguageCode());
			assertEquals("KR", SlashOfDragoon.getCountryCode());
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			assertEquals("zh-Hant", SlashOfDragoon.getLanguageCode());
			Locale.setDefault(Locale.FRANCE);
			assertEquals("en", SlashOfDragoon.getLanguageCode());
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertEquals(-32400, SlashOfDragoon.getTimeDifference());
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives 0, while mobile, Wi-Fi and Ethernet give 1, 2 and 3.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, SlashOfDragoon.getNetworkStatus());
		int[][] types = {{ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_WIFI, 2}, {ConnectivityManager.TYPE_ETHERNET, 3}};
		for (int[] t : types) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, t[0], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(t[1], SlashOfDragoon.getNetworkStatus());
		}
		// Of 100 blocks, 50 free and 40 available, the expected free space counts the available
		// ones: 40 times the block size.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
		assertEquals(40L * ShadowStatFs.BLOCK_SIZE, SlashOfDragoon.getDeviceFreeSpace());
		assertEquals(Build.VERSION.SDK_INT, SlashOfDragoon.getOsVersion());
		assertEquals(Build.MODEL, SlashOfDragoon.getDeviceInfo());
	}

	@Test
	public void sleepAndOrientationLock() {
		// Disabling sleep sets FLAG_KEEP_SCREEN_ON on the window, and enabling it clears the flag;
		// idle() lets each window change run first.
		SlashOfDragoon.setSleepDisabled(true);
		idle();
		assertTrue(SlashOfDragoon.getSleepDisabled());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		SlashOfDragoon.setSleepDisabled(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Fixing the orientation locks the current one, including reversed ones. Portrait at the
		// default rotation gives PORTRAIT, portrait at 180 gives REVERSE_PORTRAIT, landscape at
		// 270 gives REVERSE_LANDSCAPE, and unfixing gives UNSPECIFIED.
		SlashOfDragoon.setScreenOrientationFixed(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		SlashOfDragoon.setScreenOrientationFixed(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		// The +land qualifier together with configurationChange makes the activity see a landscape
		// configuration before the next lock.
		RuntimeEnvironment.setQualifiers("+land");
		game.configurationChange();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		SlashOfDragoon.setScreenOrientationFixed(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		SlashOfDragoon.setScreenOrientationFixed(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
