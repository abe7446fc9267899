/*
 * These tests call the game's static Facebook entry points and check the callback lines written to
 * the "game" log. The harness's await idles the main looper and polls the log until a matching
 * line appears, so asynchronous session work can finish first. Each test starts from an activity
 * freshly launched by GameHarness, so no Facebook session state is left over from another test.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookTest extends GameHarness {
	@Test
	public void loginGivesTheUsersTokenIdAndName() {
		SlashOfDragoon.fbLogin();
		// The trailing space in the prefix means only a callback line that has arguments after its
		// name can match.
		String line = await("game", "callBackSuccessFbLogin ");
		// The success line is the callback name, the active session's access token, the user id
		// and the user name, joined by single spaces, so the token reported to the game must be
		// the live Session's token.
		assertEquals("callBackSuccessFbLogin " + Session.getActiveSession().getAccessToken() + " 100000000000001 Stand-in User", line);
	}

	@Test
	public void stateChangeInTheBackgroundIsReplayedOnResume() {
		// While the game is paused, the login's state change must not reach the game: idle drains
		// the main looper and still no success line exists. Resuming the game then has to emit it.
		game.pause();
		SlashOfDragoon.fbLogin();
		idle();
		assertFalse(logs("game").stream().anyMatch(m -> m.startsWith("callBackSuccessFbLogin")));
		game.resume();
		await("game", "callBackSuccessFbLogin ");
	}

	@Test
	public void requestDialogSendsOrCancels() {
		SlashOfDragoon.fbLogin();
		await("game", "callBackSuccessFbLogin ");
		SlashOfDragoon.sendFbRequest("200", "Join", "Come and play");
		idle();
		// The positive button on the request dialog yields the success callback. The negative
		// button below yields the cancel callback, and in that second call the first argument is
		// empty.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackSuccessSendRequest");
		SlashOfDragoon.sendFbRequest("", "Join", "Come and play");
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		await("game", "callBackCancelSendRequest");
	}

	@Test
	public void postWallAsksForPublishPermissionThenPosts() {
		SlashOfDragoon.fbLogin();
		await("game", "callBackSuccessFbLogin ");
		// A fresh login lacks at least one of PFDefine.PERMISSIONS, so postWall itself must obtain
		// them before posting. The check after the post proves that it did.
		assertFalse(Session.getActiveSession().getPermissions().containsAll(PFDefine.PERMISSIONS));
		SlashOfDragoon.postWall("Dragon", "I won", "http://127.0.0.1/p.png", "A fight", "http://127.0.0.1/");
		await("game", "callBackSuccessPostWall");
		assertTrue(Session.getActiveSession().getPermissions().containsAll(PFDefine.PERMISSIONS));
		// With the second and fifth arguments null, the post is refused, and the reason follows
		// the callback name after one space.
		SlashOfDragoon.postWall("Dragon", null, "http://127.0.0.1/p.png", "A fight", null);
		assertEquals("callBackFailPostWall A feed post needs a message or a link", await("game", "callBackFailPostWall"));
	}

	@Test
	public void resumeHandsFacebookTheAppIdString() {
		// The app id handed to Facebook on resume is the app_id string resource as it is written.
		assertTrue(logs("Facebook").contains("activateApp appId=" + activity.getString(R.string.app_id)));
	}
}
