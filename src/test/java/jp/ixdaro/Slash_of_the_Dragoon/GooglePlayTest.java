/*
 * These tests cover Play sign-in, achievements, token renewal and interactive posts, all driven
 * through the game's static calls. Sign-in state comes from the static fields PlayAccount.signedIn
 * and PlayAccount.servicesStatus, which tests change directly. Results show up in three places:
 * the "game" and "PlayGames" logs, and the activities the shadow records as started for a result.
 * The request codes that onActivityResult is fed must match the codes the game used when it
 * started those activities.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.account.PlayAccount;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class GooglePlayTest extends GameHarness {
	/**
	 * The static account fields keep their values after a test ends. Setting them back here means
	 * a later test starts signed in, with services reporting SUCCESS.
	 */
	@After
	public void signBackIn() {
		PlayAccount.signedIn = true;
		PlayAccount.servicesStatus = ConnectionResult.SUCCESS;
	}

	/**
	 * Idling first lets any work the game posted to the main looper run. The method then takes the
	 * next activity started for a result, or null if none was started.
	 */
	private ShadowActivity.IntentForResult started() {
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void loginGivesTokenIdAndName() {
		SlashOfDragoon.gplusLogin();
		// Only the token's leading text is matched, because the rest changes from one issue to the
		// next, as tokenIsRenewedForTheGame checks.
		String line = await("game", "callBackSuccessGplusLogin ya29.");
		assertTrue(line.endsWith(" 100000000000000000001 Test Player"));
		assertTrue(logs("game").contains("callBackGooglePlayServicesSignInSucceeded"));
	}

	@Test
	public void achievementsRunAtOnceWhenSignedIn() {
		// When the player is already signed in, unlock and increment take effect at once, without
		// idling. A first increment of 2 leaves the achievement at steps=2.
		GooglePlusManager.unlockAchievement("first_blood");
		GooglePlusManager.incrementAchievement("slayer", 2);
		assertTrue(logs("PlayGames").contains("unlockAchievement first_blood unlocked"));
		assertTrue(logs("PlayGames").contains("incrementAchievement slayer +2 steps=2"));
		GooglePlusManager.displayAchievement();
		ShadowActivity.IntentForResult i = started();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", i.intent.getAction());
		assertEquals(9005, i.requestCode);
	}

	@Test
	public void achievementsWaitForANewSignInAfterSignOut() {
		// After sign-out the unlock is held back: nothing is logged until the main looper idles,
		// and then it appears. displayAchievement after a second sign-out still starts the
		// achievements screen under request code 9005.
		SlashOfDragoon.gplusSignOut();
		GooglePlusManager.unlockAchievement("first_blood");
		assertFalse(logs("PlayGames").contains("unlockAchievement first_blood unlocked"));
		idle();
		assertTrue(logs("PlayGames").contains("unlockAchievement first_blood unlocked"));
		SlashOfDragoon.gplusSignOut();
		GooglePlusManager.displayAchievement();
		assertEquals(9005, started().requestCode);
	}

	@Test
	public void signInNeedingConsentResolvesUnder9001() {
		// With signedIn false, login has to start a resolution as an intent sender under request
		// code 9001. A canceled result fails the login with the code shown in the log line. A
		// second attempt that returns RESULT_OK after signedIn is set back to true succeeds.
		PlayAccount.signedIn = false;
		SlashOfDragoon.gplusSignOut();
		SlashOfDragoon.gplusLogin();
		idle();
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
		assertTrue(logs("game").contains("callBackFailGplusLogin onSignInFailed : 4"));
		SlashOfDragoon.gplusLogin();
		idle();
		PlayAccount.signedIn = true;
		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		await("game", "callBackSuccessGplusLogin ya29.");
	}

	@Test
	public void tokenIsRenewedForTheGame() {
		GooglePlusManager.updateGooglePlusToken();
		String first = await("game", "updateGooglePlusToken ya29.");
		// Clearing the log removes the first token line, so the second await can only return the
		// new one, and that line must differ.
		ShadowLog.clear();
		GooglePlusManager.updateGooglePlusToken();
		assertNotEquals(first, await("game", "updateGooglePlusToken ya29."));
	}

	@Test
	public void interactivePostResults() {
		GooglePlusManager.interactivePost("Join me", "http://127.0.0.1/g");
		ShadowActivity.IntentForResult i = started();
		assertEquals("com.google.android.gms.plus.action.SHARE_GOOGLE", i.intent.getAction());
		assertEquals("Join me", i.intent.getStringExtra(Intent.EXTRA_TEXT));
		// Request code 3 maps OK to success, CANCELED to cancel, and any other result code, 7
		// here, to failure. The failure and cancel callback names keep their own capitalisation.
		activity.onActivityResult(3, Activity.RESULT_OK, null);
		activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(3, 7, null);
		assertTrue(logs("game").containsAll(Arrays.asList("callBackSuccessPostInteractive", "callBackCancelPostInteractive",
				"callBackfailPostInteractive interactive post is failed.")));
		// A third argument becomes a one-element recipient_ids list on the share intent.
		GooglePlusManager.interactivePost("Join me", "http://127.0.0.1/g", "4242");
		assertEquals(Arrays.asList("4242"), started().intent.getStringArrayListExtra("recipient_ids"));
		SlashOfDragoon.gplusSignOut();
		// Once signed out, the post is refused at once with a sign-in message, and no share screen
		// is started.
		GooglePlusManager.interactivePost("Join me", "http://127.0.0.1/g");
		assertTrue(logs("game").contains("callBackfailPostInteractive please sign in Google+!"));
	}
}
