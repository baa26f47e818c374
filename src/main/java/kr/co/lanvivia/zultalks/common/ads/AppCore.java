package kr.co.lanvivia.zultalks.common.ads;

import android.app.Activity;

import com.mocoplex.adlib.AdlibManager;

// SKELETON (issue 10 fills it)
public class AppCore {
	public AppCore(Activity activity) { }
	public void init() { }
	public AdlibManager getAdManager() { return null; }
	public void refreshAds() { }
	public void addAd(String ad) { }
	public void setExiting(boolean exiting) { }
	public void exitApp() { }
	public void setInChat(boolean inChat) { }
	public void pause() { }
	public void resume() { }
	public void destroy() { }
}
