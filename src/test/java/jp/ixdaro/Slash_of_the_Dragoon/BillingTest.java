/*
 * Robolectric tests of the billing path, driven through SlashOfDragoon's static calls: product
 * lookup, paying, reporting the purchase to a local server, consuming, and restoring owned items.
 * Each test primes the harness's store and server, then waits for the game's callback log lines
 * and answers the dialogs the code shows. received and receivedAt record each body the server got
 * and when it arrived.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BillingTest extends GameHarness {
	/**
	 * The server reply for a good purchase: a first element with value 0, and a qty of 5 in the
	 * third element, which is the count the game callback carries, as in callBackSuccessPayProduct
	 * 5.
	 */
	private static final String OK = "[{\"value\":0},{},{\"value\":[{\"qty\":5}]}]";

	/**
	 * Sets the dialog texts, registers gem_100 at 120 with a server that answers with reply, then
	 * hands the activity the store's paid result under request code 10001; returns the package
	 * name for later store queries.
	 */
	private String buy(String reply) throws Exception {
		SlashOfDragoon.setBillingMessage("Thanks", "Cancelled", "Failed", "Restored");
		SlashOfDragoon.addPaymentProduct("10001", "gem_100", 120f, server(200, reply.getBytes(StandardCharsets.UTF_8)), "ja");
		activity.onActivityResult(10001, Activity.RESULT_OK, store.pay(activity.getPackageName(), "gem_100"));
		return activity.getPackageName();
	}

	@Test
	public void requestProductAnswersDetailsInOrderAndKeepsPrices() throws Exception {
		store.addProduct("gem_old", "$1,234.50", 0, "USD");
		SlashOfDragoon.requestProduct(new String[] {"gem_550", "gem_old"});
		String line = await("game", "callBackSuccessRequestProducts ");
		JSONArray a = new JSONArray(line.substring(line.indexOf(' ') + 1));
		assertEquals("gem_550", a.getJSONObject(0).getString("productId"));
		assertEquals("600.0", a.getJSONObject(0).getString("numericPrice"));
		// gem_old was added with the text $1,234.50 and 0, so its number 1234.5 is taken from that
		// text, dropping the sign and the comma.
		assertEquals("1234.5", a.getJSONObject(1).getString("numericPrice"));	// from the price text
		// Prices are also saved in the Cocos2dx preferences: the amount under the SKU, and the
		// currency under the SKU plus _currency_code.
		assertEquals(600f, Cocos2dxHelper.getFloatForKey("gem_550", 0f), 0f);
		assertEquals("USD", Cocos2dxHelper.getStringForKey("gem_old_currency_code", ""));
		// A single SKU that the store does not know fails the whole request.
		SlashOfDragoon.requestProduct(new String[] {"gem_550", "unknown"});
		await("game", "callBackFailRequestProducts");
	}

	@Test
	public void billingUnavailableFailsEveryJob() {
		// Relaunches with the billing bind answering a null binder, so IabHelper's setup reports
		// the service as unavailable. Every billing job must then fail: product lookup, restore
		// (count 0) and payment (the Failed dialog).
		game.pause().stop().destroy();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "none"), null);
		game = Start.launch();
		activity = game.get();
		SlashOfDragoon.requestProduct(new String[] {"gem_100"});
		await("game", "callBackFailRequestProducts");
		SlashOfDragoon.consumeRemainingProducts("10001", "http://127.0.0.1:9/", "ja");
		await("game", "callBackConsumeFinished 0");
		SlashOfDragoon.setBillingMessage("Thanks", "Cancelled", "Failed", "Restored");
		SlashOfDragoon.addPaymentProduct("10001", "gem_100", 120f, "http://127.0.0.1:9/", "ja");
		click(awaitDialog("Failed"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackFailPayProduct");
	}

	@Test
	public void paidPurchaseIsConsumedReportedAndGranted() throws Exception {
		String pkg = buy(OK);
		click(awaitDialog("Thanks"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackSuccessPayProduct 5");
		// The report must carry the user, the product, the price, the order id, the purchase token
		// as tid, the signed JSON as original, and its signature.
		JSONObject sent = new JSONObject(received.get(0));
		assertEquals("10001", sent.getString("user_id"));
		assertEquals("gem_100", sent.getString("pid"));
		assertEquals("120.0", sent.getString("price"));
		assertEquals("GPA.1", sent.getString("oid"));
		assertEquals(sent.getString("tid"), new JSONObject(sent.getString("original")).getString("purchaseToken"));
		assertTrue(sent.getString("signature").length() > 100);
		// An empty owned list shows that the purchase was consumed.
		assertTrue(store.getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		await("GoogleAnalytics", "&ic=gem_100, &in=gem_100, &ip=120.0");
		await("MobileAppTracker", "trackAction 870276452 revenue=120.0 ");
	}

	@Test
	public void serverCodesDecideTheResult() throws Exception {
		// A value of -2000 still grants the qty of 3, but through the maintenance callback; a
		// value of 1 in the next reply leads to the Failed dialog.
		buy("[{\"value\":-2000},{},{\"value\":[{\"qty\":3}]}]");
		click(awaitDialog("Thanks"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackMaintenancePayProduct 3");
		ShadowLog.clear();
		SlashOfDragoon.addPaymentProduct("10001", "gem_550", 600f, server(200, "[{\"value\":1}]".getBytes(StandardCharsets.UTF_8)), "ja");
		activity.onActivityResult(10001, Activity.RESULT_OK, store.pay(activity.getPackageName(), "gem_550"));
		click(awaitDialog("Failed"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackFailPayProduct");
	}

	@Test
	public void failedReportIsSentAgainAfterAWait() throws Exception {
		// failing.set(1) makes the server refuse one report; two bodies at least 1000 ms apart
		// show a single retry after a wait, first for a payment and then for a restore.
		failing.set(1);
		buy(OK);
		click(awaitDialog("Thanks"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackSuccessPayProduct 5");
		assertEquals(2, received.size());
		assertTrue(receivedAt.get(1) - receivedAt.get(0) >= 1000);
		ShadowLog.clear();
		received.clear();
		receivedAt.clear();
		failing.set(1);
		store.pay(activity.getPackageName(), "gem_550");
		SlashOfDragoon.consumeRemainingProducts("10001", server(200, OK.getBytes(StandardCharsets.UTF_8)), "ja");
		click(awaitDialog("Restored"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackConsumeFinished 5");
		assertEquals(2, received.size());
		assertTrue(receivedAt.get(1) - receivedAt.get(0) >= 1000);
	}

	@Test
	public void cancelledPurchaseAndUnconsumedOlderPurchaseFail() throws Exception {
		SlashOfDragoon.setBillingMessage("Thanks", "Cancelled", "Failed", "Restored");
		SlashOfDragoon.addPaymentProduct("10001", "gem_100", 120f, "http://127.0.0.1:9/", "ja");
		// A cancelled store result shows the Cancelled dialog and fails the payment.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, store.cancel());
		click(awaitDialog("Cancelled"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackFailPayProduct");
		ShadowLog.clear();
		// With an older gem_550 still owned, a new payment fails at once; the absence of
		// getBuyIntent from the store log shows the buy screen was never asked for.
		store.pay(activity.getPackageName(), "gem_550");
		SlashOfDragoon.addPaymentProduct("10001", "gem_100", 120f, "http://127.0.0.1:9/", "ja");
		click(awaitDialog("Failed"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackFailPayProduct");
		assertTrue(logs("PlayBilling").stream().noneMatch(m -> m.startsWith("getBuyIntent")));
	}

	@Test
	public void consumeRemainingProducts() throws Exception {
		SlashOfDragoon.setBillingMessage("Thanks", "Cancelled", "Failed", "Restored");
		String url = server(200, OK.getBytes(StandardCharsets.UTF_8));
		// With nothing owned, the restore finishes with count 0 and no dialog is answered.
		SlashOfDragoon.consumeRemainingProducts("10001", url, "ja");
		await("game", "callBackConsumeFinished 0");
		ShadowLog.clear();
		store.pay(activity.getPackageName(), "gem_550");
		// requestProduct first stores gem_550's price, which the restore report then sends as 600.
		SlashOfDragoon.requestProduct(new String[] {"gem_550"});
		SlashOfDragoon.consumeRemainingProducts("10001", url, "ja");
		click(awaitDialog("Restored"), DialogInterface.BUTTON_POSITIVE);
		await("game", "callBackConsumeFinished 5");
		JSONObject sent = new JSONObject(received.get(0));
		assertEquals("gem_550", sent.getString("pid"));
		assertEquals(600.0, sent.getDouble("price"), 0);
		// The restored purchase is consumed, which leaves nothing owned.
		assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}
}
