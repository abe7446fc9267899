/* Stand-in for Google Analytics v3's Fields: the field keys the app sets on a tracker. */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
