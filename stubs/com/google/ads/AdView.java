// Stand-in for the ad SDK's banner view: no ad is served, so the banner stays empty.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/** the last request handed to loadAd */
	public AdRequest m_request;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		m_request = request;
	}
}
