package jp.ixdaro.Slash_of_the_Dragoon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Start does for each test, and gives the tests the log, dialogs and a server of their own. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
	protected PlayBillingService store;
	protected ActivityController<SlashOfDragoon> game;
	protected SlashOfDragoon activity;
	protected final List<String> received = new ArrayList<>();
	protected final List<Long> receivedAt = new ArrayList<>();
	/** How many of the next requests the servers answer with 500 before they give their reply. */
	protected final AtomicInteger failing = new AtomicInteger();
	private final List<HttpServer> servers = new ArrayList<>();

	@Before
	public void launchGame() {
		store = Start.installPlayStore();
		game = Start.launch();
		activity = game.get();
	}

	@After
	public void closeGame() {
		for (HttpServer s : servers) s.stop(0);
		if (!activity.isDestroyed()) game.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> logs(String tag) {
		List<String> l = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) l.add(i.msg);
		return l;
	}

	/** Waits (idling the main looper) for a line of tag's log that holds part, and returns it. */
	static String await(String tag, String part) {
		for (int i = 0; i < 500; i++) {
			idle();
			for (String m : logs(tag)) if (m.contains(part)) return m;
			sleep();
		}
		fail("no '" + part + "' in " + tag + ": " + logs(tag));
		return null;
	}

	/** Waits for a shown dialog with this message. */
	static AlertDialog awaitDialog(String message) {
		for (int i = 0; i < 500; i++) {
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()))) return d;
			sleep();
		}
		fail("no dialog '" + message + "'");
		return null;
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static void sleep() {
		try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** The game's server: a server of the test's own on 127.0.0.1 that keeps the bodies it receives. */
	protected String server(int status, byte[] reply) throws IOException {
		return server(x -> {
			synchronized (received) {
				received.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				receivedAt.add(System.currentTimeMillis());
			}
			if (failing.getAndDecrement() > 0) {
				x.sendResponseHeaders(500, -1);
			} else {
				x.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
				x.getResponseBody().write(reply);
			}
			x.close();
		});
	}

	protected String server(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servers.add(server);
		server.createContext("/", handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
