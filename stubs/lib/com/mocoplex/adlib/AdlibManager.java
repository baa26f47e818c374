package com.mocoplex.adlib;

// SKELETON (issue 10 fills it)
public class AdlibManager {
	public void setAdsContainer(int containerId) { }
}
