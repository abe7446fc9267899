/* Stand-in for the Parse Android SDK (com.parse): save result callback. */
package com.parse;

public abstract class SaveCallback {
	public abstract void done(ParseException e);
}
