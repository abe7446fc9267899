/*
 * These tests cover the game's network calls and its browser layer. Network calls go to the
 * harness's local HttpServer, which records each request body in received, so a test can check
 * both what the game sent and what it reported back. The browser layer is the WebViewLayout at
 * index 2 of the content view. addWebView fills that layer and closeWebView empties it. The back
 * key first goes through the web view's history, then closes the layer, then reaches the game.
 * Link schemes are checked by calling the layer's WebViewClient directly, and layout margins are
 * checked on a fixed mdpi screen in both orientations.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.ixdaro.Slash_of_the_Dragoon.view.WebViewLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class WebTest extends GameHarness {
	/**
	 * The browser layer is the content view's child at index 2. The game's own view sits at index
	 * 0 and the banner container at index 1.
	 */
	private WebViewLayout layer() {
		return (WebViewLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(2);
	}

	/**
	 * addWebView posts its view work to the main looper, so idling is needed before the layer
	 * holds a web view.
	 */
	private WebView open(String url) {
		SlashOfDragoon.addWebView(url);
		idle();
		return layer().getWebView();
	}

	@Test
	public void postServerHandsTheReplyOrTheFailureToTheGame() throws Exception {
		// The reply body reaches the game unchanged in the success line, and the server receives
		// the JSON argument as the request body. The failure callback keeps its own spelling.
		SlashOfDragoon.postServer(server(200, "[{\"value\":0}]".getBytes(StandardCharsets.UTF_8)), "{\"user_id\":\"7\"}");
		await("game", "callBackSuccessConnection [{\"value\":0}]");
		assertEquals("7", new JSONObject(received.get(0)).getString("user_id"));
		// A 500 reply is reported as "Unknown Error." rather than with its body text.
		SlashOfDragoon.postServer(server(500, "oops".getBytes(StandardCharsets.UTF_8)), "{}");
		await("game", "callBackFeildConnection Unknown Error.");
		int closed;
		// Binding to port 0 takes a free port, and the try block closes it again. Connecting there
		// is refused, and the failure line names the exception class.
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		SlashOfDragoon.postServer("http://127.0.0.1:" + closed + "/", "{}");
		await("game", "callBackFeildConnection java.net.ConnectException");
	}

	@Test
	public void downloadImageWritesTheImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 PNG is served so the download has a decodable image. The target file sits two
		// directories deep in the cache dir.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String url = server(200, png.toByteArray());
		File f = new File(activity.getCacheDir(), "img/new/a.png");
		SlashOfDragoon.downloadImage(url + "a.png", f.getPath());
		await("game", "callBackDownloadImage true");
		assertTrue(f.length() > 0);
		// A 404 with an empty body reports false.
		SlashOfDragoon.downloadImage(server(404, new byte[0]) + "b.png", f.getPath());
		await("game", "callBackDownloadImage false");
	}

	@Test
	public void downloadImageSyncWritesTheBytesAndKeepsAFileThatIsThere() throws Exception {
		// The sync download writes the served bytes as they arrive, with no decoding, so a
		// non-image body is kept exactly.
		String url = server(200, "bytes".getBytes(StandardCharsets.UTF_8));
		File f = new File(activity.getCacheDir(), "sync/a.jpg");
		SlashOfDragoon.downloadImageSync(url + "a.jpg", f.getPath());
		assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(f.toPath()));
		Files.write(f.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// When the target file already exists, it is left as is and no request is made, so the
		// server has still seen only one.
		SlashOfDragoon.downloadImageSync(url + "a.jpg", f.getPath());
		assertEquals("old", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		assertEquals(1, received.size());
		File cut = new File(activity.getCacheDir(), "sync/b.jpg");
		// This handler starts a streamed reply, sends two bytes and then fails. A transfer cut off
		// like this must leave no file at the target path.
		SlashOfDragoon.downloadImageSync(server(x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("by".getBytes(StandardCharsets.UTF_8));
			x.getResponseBody().flush();
			throw new IOException("connection lost");
		}) + "b.jpg", cut.getPath());
		assertFalse(cut.exists());
	}

	@Test
	public void browserOpensLoadsAndCloses() {
		// An opened layer holds four child views. The page is loaded with an Accept-Encoding
		// header of gzip and deflate.
		WebView web = open("http://127.0.0.1/news");
		assertEquals(4, layer().getChildCount());
		assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
		assertEquals("gzip, deflate", shadowOf(web).getLastAdditionalHttpHeaders().get("Accept-Encoding"));
		// Opening again while the layer is up reuses the same WebView and only loads the new URL.
		assertSame(web, open("http://127.0.0.1/event"));
		assertEquals("http://127.0.0.1/event", shadowOf(web).getLastLoadedUrl());
		// Closing empties the layer, tells the game, and gives focus back to the game's view, the
		// first child of the content view's first child.
		SlashOfDragoon.closeWebView();
		idle();
		assertEquals(0, layer().getChildCount());
		assertTrue(logs("game").contains("callBackBrowserClose"));
		ViewGroup gl = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(gl.getChildAt(0).isFocused());	// the game's view
	}

	/**
	 * Both the down and the up event are dispatched before idling, as a real key press would send
	 * them.
	 */
	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backGoesToTheBrowserThenToTheGame() {
		open("http://127.0.0.1/news");
		// The close button closes the layer and also passes a back key to the game, logged as
		// keyDown with KEYCODE_BACK's value 4.
		layer().findViewById(R.id.webviewlayout_closebutton).performClick();
		assertEquals(0, layer().getChildCount());
		List<String> game = logs("game");
		assertEquals(Arrays.asList("callBackBrowserClose", "keyDown 4"), game.subList(game.size() - 2, game.size()));
		WebView web = open("http://127.0.0.1/news");
		// With two history entries, the first back only steps back in the history. The second back
		// has no earlier page, so it closes the layer. A third back with no layer goes to the game
		// as keyDown 4 and does not finish the activity.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/news");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/next");
		back();
		assertEquals("http://127.0.0.1/news", web.getUrl());
		back();
		assertEquals(0, layer().getChildCount());
		int keys = logs("game").size();
		back();
		assertEquals("keyDown 4", logs("game").get(keys));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void linksInTheBrowser() {
		WebView web = open("http://127.0.0.1/news");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// For a native scene link, the game receives the last path segment as the link action.
		client.shouldOverrideUrlLoading(web, "native://scene/shop");
		assertTrue(logs("game").contains("callBackBrowserLinkAction shop"));
		// For a native copy link, the query text after "?" is put on the clipboard and a toast is
		// shown.
		client.shouldOverrideUrlLoading(web, "native://copy/?INV123");
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INV123", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.toast_copied_invitation_code), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "mailto:support@127.0.0.1");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		// The fb scheme opens the Facebook app's package with the decoded text query as
		// EXTRA_TEXT. A Play Store link opens as an ACTION_VIEW intent, and any other http link
		// loads inside the web view.
		client.shouldOverrideUrlLoading(web, "fb://share?text=Hi%20all");
		Intent fb = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals("Hi all", fb.getStringExtra(Intent.EXTRA_TEXT));
		client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next");
		assertEquals("http://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());

		String tweet = "https://twitter.com/intent/tweet?text=Hello%20dragon";
		// checkActivities(true) makes the start of an intent that nothing resolves fail.
		// Registering a browser for the exact tweet URL lets only that intent through, which
		// proves the twitter scheme's message is rewritten into that URL, with the "+" becoming
		// %20.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tweet)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "twitter://post?message=Hello+dragon");
		assertEquals(tweet, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * The web view's margins are compared as left, top, right and bottom. The close button is
	 * compared as width, top margin and right margin.
	 */
	private void assertFits(int[] web, int[] close) {
		RelativeLayout.LayoutParams w = (RelativeLayout.LayoutParams) layer().getWebView().getLayoutParams();
		RelativeLayout.LayoutParams c = (RelativeLayout.LayoutParams) layer().findViewById(R.id.webviewlayout_closebutton).getLayoutParams();
		assertArrayEquals(web, new int[] {w.leftMargin, w.topMargin, w.rightMargin, w.bottomMargin});
		assertArrayEquals(close, new int[] {c.width, c.topMargin, c.rightMargin});
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void layerFitsItsArtInBothOrientations() {
		open("http://127.0.0.1/news");
		assertFits(new int[] {18, 67, 18, 36}, new int[] {45, 13, 9});	// 640/1136 of the portrait raw sizes
		// Adding the land qualifier and applying it as a configuration change rebuilds the layout.
		// In landscape the web view's 67 and 18 margins move from top and bottom to left and
		// right, and the close button's top and right margins swap.
		RuntimeEnvironment.setQualifiers("+land");
		game.configurationChange();
		idle();
		assertFits(new int[] {67, 18, 67, 18}, new int[] {45, 9, 13});	// 640/1136 of the landscape ones
	}
}
