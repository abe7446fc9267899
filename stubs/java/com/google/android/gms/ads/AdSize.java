/* Stand-in for AdMob's AdSize (com.google.android.gms.ads): a banner size in dp. */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50), FULL_BANNER = new AdSize(468, 60);
	public final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() { return width + "x" + height; }
}
