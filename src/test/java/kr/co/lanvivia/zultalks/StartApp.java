/*
 * Runs the app under Robolectric against a local server: start() probes the configured URL and
 * starts StandInServer in this JVM only when nothing answers, points every AppConfig URL at it and
 * fakes the phone with device(). launch() builds MainActivity and polls it, with await() idling
 * the main looper, until its work settles. print() then dumps the visible texts through texts(). A
 * started activity is followed instead of a tab, and a tab is clicked only when MainActivity
 * started nothing. The static toastsShown counter carries across print() calls so each toast is
 * reported once.
 */
package kr.co.lanvivia.zultalks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.ui.MainActivity;
import standin.StandInServer;

/**
 * The start command (README): launches MainActivity against the stand-in server and prints what
 * the screen shows; -Dstart.tab=N then opens tab N's activity with the intent MainActivity gives it.
 * Not a test (surefire runs it only by name); the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The URL must end in a slash because the four AppConfig URLs below are built by appending
		// "chat/" and the like; with no properties set this is port 8280 on the loopback address.
		URL url = new URL(System.getProperty("standin.url", "http://127.0.0.1:" + Integer.getInteger("standin.port", 8280) + "/"));
		try {
			// Opening and closing a socket only tests whether something already listens there, so
			// an externally started server is reused and a second one is not bound to the same
			// port.
			new Socket(url.getHost(), url.getPort()).close();
		} catch (Exception e) {
			StandInServer.start(url.getPort());
		}
		// AppConfig fields are static and read by the activities, so they must be set before
		// launch() builds MainActivity.
		AppConfig.chatUrl = url + "chat/";
		AppConfig.siteUrl = url + "site/";
		AppConfig.mobileUrl = url + "mobile/";
		AppConfig.memoUrl = url + "memo/";
		device(System.getProperty("start.device", "start-device"));
		// Boolean.getBoolean is true only for a system property equal to "true", so without
		// -Dstart.new the session below skips the first-run agreement screens.
		if (!Boolean.getBoolean("start.new")) {
			// 이미 동의하고 프로필을 정한 사용자
			UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
			session.setTermsAgreed(true);
			session.setPermissionAgreed(true);
			session.setAge(25);
			session.setRegion("서울");
		}
		MainActivity main = launch();
		print("MainActivity", main);
		// When MainActivity handed off to another screen, that screen is opened and printed and
		// the tab option is ignored.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			print("시작한 화면", open(next));
			return;
		}
		String tab = System.getProperty("start.tab");
		if (tab != null && !tab.isEmpty()) {
			TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
			// The click reaches MainActivity's listener only because TabHostShadow moved the
			// indicators into the TabWidget; the index is the zero-based child position.
			tabHost.getTabWidget().getChildAt(Integer.parseInt(tab)).performClick();
			print("탭 " + tab, main);
			// The shadow starts no tab activity, so the intent is taken from the current tab spec
			// and opened here.
			Intent intent = shadowOf(Shadow.<ShadowTabHost>extract(tabHost).getCurrentTabSpec()).getContentAsIntent();
			print("탭 " + tab + " 화면", open(intent));
		}
	}

	/** The phone as login reads it: device id, number, carrier, a Google account, a network position fix. */
	public static void device(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		// Without READ_PHONE_STATE the telephony reads the login makes would be refused.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId(deviceId);
		tm.setLine1Number("01012345678");
		tm.setSimOperator("45005");
		// The account type "com.google" is what makes it a Google account to callers that filter
		// by type.
		shadowOf(AccountManager.get(app)).addAccount(new Account(deviceId + "@example.com", "com.google"));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** Starts MainActivity and waits for its registration, notice and login (or its end). */
	public static MainActivity launch() {
		// The wait ends when MainActivity is finishing or when at least two of the progress
		// dialogs it owns have been shown and dismissed again; dialogs owned by other activities
		// are not counted.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> {
			int done = 0;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof ProgressDialog && owner(d) == main && !d.isShowing()) {
					done++;
				}
			}
			return main.isFinishing() || done >= 2;
		});
		// idleFor advances the main looper clock by five seconds, so messages MainActivity posted
		// with a delay also run before it is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return main;
	}

	public static Activity open(Intent intent) throws Exception {
		// The intent must name an explicit component, because the class to build is looked up from
		// its class name.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		long end = System.currentTimeMillis() + 3000;
		// This is a fixed three-second wait that keeps idling the main looper, so the opened
		// screen's background loads can post their results.
		await(() -> System.currentTimeMillis() > end);
		return activity;
	}

	public static void await(BooleanSupplier done) {
		// The condition is checked before each 50 ms sleep, so at most 300 rounds, about 15
		// seconds; on timeout or interrupt it returns without signalling, and callers must check
		// their own condition.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Index of the first toast in the application's shown list not yet printed by print().
	 */
	static int toastsShown;

	public static Context owner(Dialog d) {
		// A dialog's context wraps the activity that created it, so the base context identifies
		// the owner; this cast requires the dialog context to be a ContextWrapper.
		return ((ContextWrapper) d.getContext()).getBaseContext();
	}

	static void print(String name, Activity activity) {
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\""
				+ (activity.isFinishing() ? " (종료)" : ""));
		System.out.println("   화면: " + texts(activity.getWindow().getDecorView(), new StringBuilder()));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && owner(d) == activity) {
				System.out.println("   대화상자: " + texts(d.getWindow().getDecorView(), new StringBuilder()));
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Clamping to the list size keeps the index within the list when it is shorter than at the
		// last print; only toasts from the index onward are printed.
		for (toastsShown = Math.min(toastsShown, toasts.size()); toastsShown < toasts.size(); toastsShown++) {
			System.out.println("   토스트: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
		}
	}

	/**
	 * Walks the view tree depth first, joining entries with " | "; the WebView test comes first
	 * because a WebView is also a ViewGroup, and hidden or empty TextViews, buttons included, are
	 * skipped.
	 */
	static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof WebView) {
			out.append(out.length() > 0 ? " | " : "").append("[웹 ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]");
		} else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
