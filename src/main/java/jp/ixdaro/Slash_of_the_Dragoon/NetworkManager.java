/*
 * Sends one JSON text as an HTTP POST body on its own thread once started, then reads the whole
 * reply as UTF-8. The handler hears one outcome, on this thread rather than the UI thread:
 * didSuccessConection with the body, or didFailedConection with "HTTP <status>" or the I/O error's
 * message.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON を POST するバックグラウンドスレッド。結果はこのスレッド上で handler に返す。
 */
public class NetworkManager extends Thread {
	public interface NetworkHandler {
		void didSuccessConection(String data);
		void didFailedConection(String error);
	}

	private final NetworkHandler mHandler;
	private final String mUrl;
	private final String mPostData;

	public NetworkManager(NetworkHandler handler, String url, String postData) {
		mHandler = handler;
		mUrl = url;
		mPostData = postData;
	}

	@Override
	public void run() {
		String body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(mPostData.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				int status = conn.getResponseCode();
				// Integer division keeps only the hundreds digit, so 200 through 299 pass: 204
				// gives 2 and passes, while 302 gives 3 and fails.
				if (status / 100 != 2) {
					mHandler.didFailedConection("HTTP " + status);
					return;
				}
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
					body = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into the text "null" rather than passing null
			// on.
			mHandler.didFailedConection(String.valueOf(e.getMessage()));
			return;
		}
		// Reached only after the finally blocks have closed both streams and disconnected.
		mHandler.didSuccessConection(body);
	}
}
