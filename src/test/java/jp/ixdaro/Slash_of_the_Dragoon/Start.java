package jp.ixdaro.Slash_of_the_Dragoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part under Robolectric. The Play Store's billing service is installed (the stand-in, with a small
 * catalogue), MyApplication comes up from the manifest, then SlashOfDragoon is created, started, resumed and shown.
 * The log goes to stdout. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static PlayBillingService installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService store = new PlayBillingService(app);
		store.addProduct("gem_100", "¥120", 120000000L, "JPY");
		store.addProduct("gem_550", "¥600", 600000000L, "JPY");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	static ActivityController<SlashOfDragoon> launch() {
		ActivityController<SlashOfDragoon> game = Robolectric.buildActivity(SlashOfDragoon.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		installPlayStore();
		launch();
	}
}
