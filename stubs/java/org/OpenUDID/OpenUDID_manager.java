/* Stand-in for OpenUDID (org.OpenUDID): one random id for the install, kept in SharedPreferences (tag "OpenUDID"). */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.security.SecureRandom;

public class OpenUDID_manager {
	private static volatile String id;

	/**
	 * Sets the id at once from this app only; real OpenUDID first asks other apps, asynchronously.
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String v = prefs.getString("openudid", null);
		if (v == null) {
			byte[] b = new byte[16];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b) sb.append(String.format("%02x", x));
			v = sb.toString();
			prefs.edit().putString("openudid", v).commit();
			Log.i("OpenUDID", "sync made " + v);
		} else {
			Log.i("OpenUDID", "sync loaded " + v);
		}
		id = v;
	}

	public static boolean isInitialized() {
		return id != null;
	}

	public static String getOpenUDID() {
		return id;
	}
}
