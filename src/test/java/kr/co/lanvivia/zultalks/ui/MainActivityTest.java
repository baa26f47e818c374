/*
 * Starts MainActivity under Robolectric against the test server and checks the launch path:
 * consent, login and session values, push registration, the version offer, an app-invalid push,
 * the tab host with its titles and ad area, and back-to-exit. setUp starts the server before each
 * test. restore resets the static Settings values that some tests change. returningUser fills the
 * session so a launch goes past the consent screens, and member finds a server user by device id.
 */
package kr.co.lanvivia.zultalks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.GCMIntentService;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.StartApp;
import kr.co.lanvivia.zultalks.TabHostShadow;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.profile.ProfileActivity;
import standin.Settings;
import standin.StandInServer;
import standin.User;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class MainActivityTest {

	/**
	 * Both are taken from the Robolectric application for each test instance.
	 */
	Context app = RuntimeEnvironment.getApplication();
	UserSession session = UserSession.getInstance(app);

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@After
	public void restore() {
		// Settings values are static, so without this a version or notice set by one test would
		// carry into the next.
		Settings.version = 1;
		Settings.noticeToast = null;
	}

	/**
	 * Sets the device id and marks terms and permissions agreed, with an age and region, so a
	 * launch logs in directly.
	 */
	private void returningUser(String deviceId) {
		StartApp.device(deviceId);
		session.setTermsAgreed(true);
		session.setPermissionAgreed(true);
		session.setAge(30);
		session.setRegion("서울");
	}

	private User member(String deviceId) {
		// Linear search over the server's users; null when no user has that device.
		for (User u : StandInServer.get().users.values()) {
			if (u.deviceId.equals(deviceId)) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void startLogsInAndShowsTheTabs() throws Exception {
		returningUser("main-device");
		User me = TestServer.member("main-device", "철수", "남", 30);
		User friend = TestServer.member("friend-device", "영희", "여", 23);
		// A memo from the friend is queued before the launch, so the unread counter shows 1.
		TestServer.send(AppConfig.memoUrl, friend, new JSONObject().put("action", "memoSend").put("targetid", me.id)
				.put("msgType", "text").put("msg", "안녕"));
		Settings.noticeToast = "오늘의 공지";
		// Emptied, so the assert below shows that the login filled it from the server's base URL.
		AppConfig.profileImgUrl = "";
		AppConfig.latitude = -1;
		MainActivity main = StartApp.launch();
		// Waits for the sync thread to end, then lets 5 seconds of posted main-thread work run.
		StartApp.await(() -> !MainActivity.syncThread.isAlive());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("1", ((TextView) main.findViewById(R.id.cnt)).getText().toString());

		assertEquals(me.id, session.getUserId());
		assertEquals(me.token, session.getCryptKey());
		assertEquals(me.points, ChatSocket.points);
		assertEquals(37.5665, me.latitude, 0.0001);
		assertEquals(StandInServer.get().baseUrl() + "img/profile?", AppConfig.profileImgUrl);
		assertTrue(ShadowToast.showedToast("오늘의 공지"));
		assertEquals("채팅", main.getTitle());

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Six tabs: the one at index 2 shows the ad area and the one at index 5 hides it.
		assertEquals(6, tabs.getTabWidget().getChildCount());
		View ads = main.findViewById(R.id.ads);
		tabs.getTabWidget().getChildAt(2).performClick();
		assertEquals("장터", main.getTitle());
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals("광고 adlib", ((TextView) ((ViewGroup) ads).getChildAt(0)).getText());
		tabs.getTabWidget().getChildAt(5).performClick();
		assertEquals("더보기", main.getTitle());
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void anUnreachableServerEndsTheStartWithTheErrorToast() throws Exception {
		returningUser("offline-device");
		// Nothing listens on port 1, so the connection fails; the start ends with the error toast
		// ending in 2 but the activity does not finish.
		AppConfig.chatUrl = "http://127.0.0.1:1/chat/";
		MainActivity main = StartApp.launch();
		assertTrue(ShadowToast.showedToast("접속 중 오류가 발생하였습니다.2"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void aNewIntentWithATargetShowsItsTab() throws Exception {
		returningUser("target-device");
		MainActivity main = StartApp.launch();
		// Follows the system's pause, new intent, resume order; the memo target selects the tab at
		// index 4.
		main.onPause();
		main.onNewIntent(new Intent(app, MainActivity.class).putExtra("target", "memo"));
		main.onResume();
		assertEquals(4, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("쪽지", main.getTitle());
	}

	@Test
	public void registrationIsKeptUntilTheVersionChanges() throws Exception {
		returningUser("reg-device");
		StartApp.launch();
		String first = member("reg-device").regId;
		assertTrue(first.startsWith("reg-"));
		StartApp.launch();
		assertEquals(first, member("reg-device").regId);
		// A stored version of 0 differs from the app's, so the next launch registers again and
		// gets a new id.
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("version", 0).commit();
		StartApp.launch();
		assertNotEquals(first, member("reg-device").regId);
	}

	@Test
	public void withoutConsentTheStartGoesThroughPermissionThenTheFirstProfile() throws Exception {
		// A device with no consent stored makes the launch finish and start the permission screen.
		StartApp.device("new-device");
		MainActivity main = StartApp.launch();
		assertTrue(main.isFinishing());
		Activity permission = StartApp.open(shadowOf(main).getNextStartedActivity());
		// The terms page's links: a secure one stays in the web view, one that no app takes only toasts.
		WebView terms = (WebView) permission.findViewById(R.id.terms_wv);
		// An https link returns false, so it loads inside the web view.
		assertFalse(shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, AppConfig.chatUrl.replace("http:", "https:")));
		// With checkActivities on, starting an intent that no activity takes fails as on a device,
		// so the zultalks: link ends in the no-app toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, "zultalks:terms");
		assertEquals("작업을 수행할 수 있는 어플리케이션이 없습니다.", ShadowToast.getTextOfLatestToast());
		// With neither box ticked, a click only toasts and starts nothing.
		permission.findViewById(R.id.agree_btn).performClick();
		assertTrue(ShadowToast.showedToast("이용약관과 권한 사용에 모두 동의해 주세요."));
		assertNull(shadowOf(permission).getNextStartedActivity());

		((CheckBox) permission.findViewById(R.id.terms_cb)).setChecked(true);
		((CheckBox) permission.findViewById(R.id.permission_cb)).setChecked(true);
		permission.findViewById(R.id.agree_btn).performClick();
		assertTrue(session.isTermsAgreed() && session.isPermissionAgreed());
		assertEquals(MainActivity.class.getName(), shadowOf(permission).getNextStartedActivity().getComponent().getClassName());

		// After consent, the next launch opens the profile screen with action first.
		main = StartApp.launch();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("first", profile.getStringExtra("action"));
	}

	@Test
	public void aNewerServerVersionOffersTheUpdate() throws Exception {
		returningUser("update-device");
		// The server's version 2 is above the app's, so an update offer appears.
		Settings.version = 2;
		MainActivity main = StartApp.launch();
		AlertDialog offer = null;
		// A progress dialog is also shown, so the loop keeps the last AlertDialog that is not a
		// ProgressDialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				offer = (AlertDialog) d;
			}
		}
		assertEquals(Settings.updateMsg, shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting opens the store page for the app's package.
		assertEquals("market://details?id=kr.co.lanvivia.zultalks", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void theAppInvalidPushEndsTheStartWithCode2() throws Exception {
		returningUser("invalid-device");
		// The push with isValidApp false is handled before the launch, so the start ends with code
		// 2.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(new Intent().putExtra("isValidApp", "false"));
		MainActivity main = StartApp.launch();
		assertTrue(main.isFinishing());
		assertEquals("오류가 발생하여 종료됩니다.(오류코드:2)", ShadowToast.getTextOfLatestToast());
		// No server user remains for the device after that start.
		assertNull(member("invalid-device"));
	}

	@Test
	public void backTwiceWithinTwoSecondsOnATabClosesTheApp() throws Exception {
		returningUser("exit-device");
		MainActivity main = StartApp.launch();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(1).performClick();
		// The talk tab's content is opened from the intent of its current tab spec, since tab
		// contents are not launched here.
		Activity talk = StartApp.open(shadowOf(Shadow.<ShadowTabHost>extract(tabs).getCurrentTabSpec()).getContentAsIntent());
		talk.onBackPressed();
		assertEquals("뒤로가기를 한 번 더 누르시면 종료됩니다", ShadowToast.getTextOfLatestToast());
		// Letting 2.1 seconds pass makes the first press expire, so the next press only toasts
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		talk.onBackPressed();
		assertFalse(main.isFinishing());
		talk.onBackPressed();
		// A second press within two seconds finishes MainActivity.
		assertTrue(main.isFinishing());
	}
}
