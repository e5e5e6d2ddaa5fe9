/*
 * Keeps a banner AdView hidden until an ad loads: the constructor sets it to GONE and onAdLoaded
 * makes it VISIBLE, while the close and open callbacks only log.
 */
package com.norlarix.myapps.droidwallet.helpers;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class MyAdListener extends AdListener {

	private AdView adview;

	public MyAdListener(AdView adview){
		super();
		Log.d("ADS", "CONSTRUCTOR AD ad...");
		this.adview = adview;
		adview.setVisibility(View.GONE);
	}

	@Override
	public void onAdClosed() {
		super.onAdClosed();
		Log.d("ADS", "ad closed...");
	}

	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		Log.d("ADS", "LOADED!!!!!...");
		if(adview.getVisibility() != View.VISIBLE)
			adview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdOpened() {
		super.onAdOpened();
		Log.d("ADS", "adopened...");
	}
}
