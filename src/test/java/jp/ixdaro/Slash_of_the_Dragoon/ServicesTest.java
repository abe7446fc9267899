/*
 * These tests check analytics hits, the banner, the offer wall and finish screen, error reports,
 * install and action tracking, and the device id. Each is started through the game's static calls
 * or the live activity, and most outcomes are read back from log tags under ShadowLog. Because
 * each test gets a fresh launch from GameHarness, any count asserted here includes only what that
 * launch logged at start-up.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Collections;

import jp.ixdaro.Slash_of_the_Dragoon.util.GoogleAnalyticsWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesTest extends GameHarness {
	/**
	 * This is true when any single log line holds every part, in any order, so fields from
	 * different hits cannot combine to satisfy it.
	 */
	private static boolean sent(String... parts) {
		return logs("GoogleAnalytics").stream().anyMatch(m -> Arrays.stream(parts).allMatch(m::contains));
	}

	@Test
	public void analyticsHits() {
		// A user dimension set before a view travels on that view hit as cd1.
		SlashOfDragoon.setUserDimension("vip");
		SlashOfDragoon.sendView("Top");
		assertTrue(sent("send YOUR_GA_TRACKING_ID", "&cd=Top", "&cd1=vip", "&t=appview"));
		SlashOfDragoon.sendEvent("Battle", "Win", "Boss", 3L);
		assertTrue(sent("&ea=Win", "&ec=Battle", "&el=Boss", "&ev=3", "&t=event"));
		SlashOfDragoon.sendException("bad state", true);
		assertTrue(sent("&exd=bad state", "&exf=1", "&t=exception"));
		SlashOfDragoon.sendException(new IllegalStateException("broken"), false);
		// A Throwable is sent as its stack trace text, which starts with the exception's toString.
		// The fatal flag becomes exf=1 for true and exf=0 for false.
		assertTrue(sent("&exd=java.lang.IllegalStateException: broken\n\tat ", "&exf=0"));
		// One transaction call produces two hits: a transaction hit carrying the revenue, and an
		// item hit carrying the same price, a quantity of 1 and currency JPY.
		SlashOfDragoon.sendGAITransaction("10001", "gem_100", 120f);
		assertTrue(sent("&t=transaction", "&ti=10001", "&tr=120.0", "&cu=JPY"));
		assertTrue(sent("&t=item", "&ic=gem_100", "&ip=120.0", "&iq=1"));
		// The wrapper's boolean picks the tracking id: false gives the id ending in -1, and true
		// gives the one ending in -2.
		new GoogleAnalyticsWrapper(activity, false).sendEvent("PushDialog", "ButtonTap", "OK_Button", null);
		assertTrue(sent("send UA-42966628-1 ", "&el=OK_Button"));
		new GoogleAnalyticsWrapper(activity, true).sendEvent("PushDialog", "ButtonTap", "OK_Button", null);
		assertTrue(sent("send UA-42966628-2 ", "&el=OK_Button"));
	}

	@Test
	public void bannerIsAddedOnceAndRemoved() {
		// The content view's child at index 1 is the container that holds the banner.
		ViewGroup bottom = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		// Two showBanner calls still leave exactly one AdView in the container and a single resume
		// log line. hideBanner empties the container and pauses the ad.
		SlashOfDragoon.showBanner();
		SlashOfDragoon.showBanner();
		idle();
		assertEquals(1, bottom.getChildCount());
		assertTrue(bottom.getChildAt(0) instanceof AdView);
		assertEquals(1, Collections.frequency(logs("AdMob"), "resume YOUR_ADMOB_AD_UNIT_ID"));
		SlashOfDragoon.hideBanner();
		idle();
		assertEquals(0, bottom.getChildCount());
		assertTrue(logs("AdMob").contains("pause YOUR_ADMOB_AD_UNIT_ID"));
	}

	@Test
	public void offerWallReportsItsCompletionOnTheNextResumeOnce() {
		assertTrue(logs("game").contains("callBackMetapsInitialized true"));
		// The offer wall is only started here. Its completion callback arrives on the next resume,
		// and a second pause and resume must not report it again.
		SlashOfDragoon.showReward("10001", "daily");
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals("net.metaps.sdk.OFFER_WALL", wall.getAction());
		assertFalse(logs("game").contains("callBackShowRewardCompleted"));
		game.pause().resume().pause().resume();
		assertEquals(1, Collections.frequency(logs("game"), "callBackShowRewardCompleted"));
	}

	@Test
	public void finishScreenEndsTheAppOrCannotShow() {
		// With the activity running, the positive button reports that the app is finishing. After
		// activity.finish(), the screen cannot be shown and the error callback is logged instead.
		SlashOfDragoon.showFinishScreen();
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(logs("game").contains("callBackMetapsAppFinish"));
		activity.finish();
		SlashOfDragoon.showFinishScreen();
		idle();
		assertTrue(logs("game").contains("callBackErrorShowFullScreen"));
	}

	@Test
	public void errorReportGoesToCrittercism() {
		// The message reaches the crash log wrapped in a java.lang.Exception.
		activity.sendErrorReport("boom");
		assertTrue(logs("Crittercism").contains("logHandledException java.lang.Exception: boom"));
	}

	@Test
	public void installIsTrackedAtStartAndTheActionAtEachStart() {
		// The install is tracked once, at launch. The action is tracked on every start, so launch
		// plus one restart count 2.
		assertTrue(logs("MobileAppTracker").contains("trackInstall advertiser=YOUR_MAT_ADVERTISER_ID"));
		game.pause().stop().restart().resume();
		assertEquals(2, Collections.frequency(logs("MobileAppTracker"), "trackAction YOUR_MAT_ACTION_ID referrer=null"));
	}

	@Test
	public void udidIsKept() {
		// The id is non-empty, and a second call returns the same value.
		String id = SlashOfDragoon.getUDID();
		assertFalse(id.isEmpty());
		assertEquals(id, SlashOfDragoon.getUDID());
	}
}
