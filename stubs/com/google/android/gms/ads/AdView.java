// Stand-in for AdMob's banner view (the ad service is not served here and is not rebuilt): an empty
// view of the banner's size that loads nothing. Only the members AdPreference calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Does nothing here, unlike the library's AdView, which requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
