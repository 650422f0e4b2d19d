// Stand-in for AdMob's banner size (the ad service is not served here): the standard banner, in dp.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	/**
	 * This constructor is package-private here; the library's AdSize(width, height) is public.
	 */
	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
