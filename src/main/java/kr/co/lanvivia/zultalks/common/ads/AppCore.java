package kr.co.lanvivia.zultalks.common.ads;

import android.app.Activity;

import com.mocoplex.adlib.AdlibManager;

/**
 * The main screen's ads (Adlib) and the app's exit.
 */
public class AppCore {

	private Activity activity;
	private AdlibManager adManager;
	private boolean exiting = false;
	private boolean inChat = false;

	public AppCore(Activity activity) {
		this.activity = activity;
	}

	public void init() {
		adManager = new AdlibManager(activity);
	}

	public AdlibManager getAdManager() {
		return adManager;
	}

	public void refreshAds() {
		adManager.refresh();
	}

	// 서버 공지의 광고 목록(adList)에 있는 광고를 추가한다.
	public void addAd(String ad) {
		adManager.addPlatform(ad.trim());
	}

	public void setExiting(boolean exiting) {
		this.exiting = exiting;
	}

	// 종료 확인(뒤로가기 두 번)이 끝난 뒤에만 앱을 닫는다.
	public void exitApp() {
		if (exiting) {
			activity.finish();
		}
	}

	public void setInChat(boolean inChat) {
		this.inChat = inChat;
	}

	// 광고는 탭 전환과 채팅 후 복귀 때만 바뀌므로 멈출 것이 없다.
	public void pause() {
	}

	// 채팅에서 돌아오면 광고를 갱신한다.
	public void resume() {
		if (inChat) {
			inChat = false;
			refreshAds();
		}
	}

	// 새 메인 화면이 먼저 만들어진 뒤 옛 화면의 onDestroy가 불러도 새 화면의 광고는 둔다.
	public void destroy() {
		if (activity.isFinishing()) {
			adManager.destroy();
		}
	}
}
