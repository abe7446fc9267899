/*
 * These tests check Parse setup during launch, the installation fields the game writes from the
 * default locale, and how push broadcasts are handled. The launch that GameHarness runs before
 * each test already logs the Parse initialisation lines and sets the current installation's
 * channels. A push is simulated by faking the task list, so the game sees a chosen top activity,
 * and then sending the receive broadcast. The dialog that is started is then built as a real
 * PushDialogActivity, and its buttons are clicked.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.parse.ParseInstallation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import jp.ixdaro.Slash_of_the_Dragoon.view.PushDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends GameHarness {
	@Test
	public void parseIsInitializedAtStart() {
		// The UseProduct boolean resource picks the production or the development pair of
		// application id and client key. The expected init line is built the same way, so the test
		// holds under either setting.
		boolean pro = activity.getResources().getBoolean(R.bool.UseProduct);
		assertTrue(logs("Parse").containsAll(Arrays.asList(
				"initialize applicationId=" + activity.getString(pro ? R.string.ParseProApplicationID : R.string.ParseDevApplicationID)
						+ " clientKey=" + activity.getString(pro ? R.string.ParseProClientKey : R.string.ParseDevClientKey),
				"enableAutomaticUser", "setDefaultACL publicRead=true currentUser=true",
				"setDefaultPushCallback jp.ixdaro.Slash_of_the_Dragoon.SlashOfDragoon")));
	}

	@Test
	public void installationGetsLanguageAndCountryAndIsSaved() {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// The channel is "language_" followed by the default locale's language, which is English
		// here. The game log also receives the installation id through setAPID.
		assertEquals(Arrays.asList("language_en"), installation.getList("channels"));
		assertTrue(logs("game").contains("setAPID " + installation.getInstallationId()));
		Locale locale = Locale.getDefault();
		// The locale is changed only around the relaunch. The finally block restores it even if
		// the relaunch throws, so later tests keep the old default.
		try {
			Locale.setDefault(Locale.JAPAN);
			game.pause().stop().destroy();
			game = Start.launch();
			activity = game.get();
		} finally {
			Locale.setDefault(locale);
		}
		// The same installation object read before the relaunch now shows language_ja and country
		// JP, so the relaunch rewrote the current installation in place rather than creating
		// another.
		assertEquals(Arrays.asList("language_ja"), installation.getList("channels"));
		assertEquals(Arrays.asList("JP"), installation.getList("country"));
		// The logged user_group is 4 for a second argument of 10, so that value is not passed
		// through unchanged.
		SlashOfDragoon.updateParseSdk(1234, 10);
		assertTrue(logs("Parse").stream().anyMatch(m -> m.contains("\"user_id\":1234,\"user_group\":4")));
	}

	/**
	 * A single running task is reported, with the given class as its top activity. The data extra
	 * travels in a receive broadcast. Idling lets the receiver run, and the method returns the
	 * next activity started on the application, or null.
	 */
	private Intent push(String topActivity, String data) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, topActivity);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data));
		idle();
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void pushOpensTheDialogOnlyOverAnotherActivity() {
		// No dialog opens while the game itself is on top, or when the data is not JSON with an
		// alert. Only a JSON alert that arrives over another activity starts PushDialogActivity.
		assertNull(push(SlashOfDragoon.class.getName(), "{\"alert\":\"Raid!\"}"));
		assertNull(push("other.Activity", "Raid!"));
		Intent dialog = push("other.Activity", "{\"alert\":\"Raid!\"}");
		assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());

		// Building the dialog activity from the started intent shows the alert text. OK opens the
		// game and finishes the activity, while Cancel only finishes it. Both taps are sent to
		// analytics with category PushDialog.
		PushDialogActivity ok = Robolectric.buildActivity(PushDialogActivity.class, dialog).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Raid!", shadowOf(shown).getMessage().toString());
		click(shown, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SlashOfDragoon.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ok.isFinishing());
		PushDialogActivity cancel = Robolectric.buildActivity(PushDialogActivity.class, dialog).setup().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancel.isFinishing());
		String hits = logs("GoogleAnalytics").toString();
		assertTrue(hits.contains("&ea=ButtonTap, &ec=PushDialog, &el=OK_Button"));
		assertTrue(hits.contains("&ea=ButtonTap, &ec=PushDialog, &el=Cancel_Button"));
	}
}
