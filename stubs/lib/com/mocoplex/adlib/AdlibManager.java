/*
 * Stand-in for the Adlib ad SDK's AdlibManager, which no registry serves. Plain: the ad container
 * gets a placeholder text naming the current ad platform instead of an ad; a refresh moves to the
 * next platform of the list.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdlibManager {

	private final Activity activity;
	private final ArrayList<String> platforms = new ArrayList<String>();
	private TextView ad;
	private int shown = 0;

	public AdlibManager(Activity activity) {
		this.activity = activity;
	}

	public void setAdsContainer(int containerId) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		if (container != null) {
			ad = new TextView(activity);
			ad.setText("광고");
			container.addView(ad);
		}
	}

	public void addPlatform(String name) {
		platforms.add(name);
	}

	public void refresh() {
		if (ad != null && !platforms.isEmpty()) {
			ad.setText("광고 " + platforms.get(shown++ % platforms.size()));
		}
	}

	public void destroy() {
		if (ad != null && ad.getParent() != null) {
			((ViewGroup) ad.getParent()).removeView(ad);
		}
		ad = null;
	}
}
