/* Stand-in for the Parse Android SDK (com.parse): access control list, default ACL logged only. */
package com.parse;

import android.util.Log;

public class ParseACL {
	boolean publicRead;

	public void setPublicReadAccess(boolean allowed) {
		publicRead = allowed;
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
		Log.d("Parse", "setDefaultACL publicRead=" + acl.publicRead + " currentUser=" + withAccessForCurrentUser);
	}
}
