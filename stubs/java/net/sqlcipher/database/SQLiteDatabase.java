/* Stand-in for SQLCipher for Android (net.sqlcipher.database): the real native libs are Android-only; loadLibs only logs (tag "SQLCipher"). */
package net.sqlcipher.database;

import android.content.Context;
import android.util.Log;

public class SQLiteDatabase {
	public static void loadLibs(Context context) {
		Log.i("SQLCipher", "loadLibs (nothing to load)");
	}
}
