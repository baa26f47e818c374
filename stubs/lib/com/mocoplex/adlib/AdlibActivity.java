/*
 * Stand-in for the Adlib ad SDK's AdlibActivity, which no registry serves. Plain: the ad
 * container gets a placeholder text instead of an ad.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdlibActivity extends Activity {

	public void setAdlibKey(String key) {
	}

	public void setAdsContainer(int containerId) {
		ViewGroup container = (ViewGroup) findViewById(containerId);
		if (container != null) {
			TextView ad = new TextView(this);
			ad.setText("광고");
			container.addView(ad);
		}
	}
}
