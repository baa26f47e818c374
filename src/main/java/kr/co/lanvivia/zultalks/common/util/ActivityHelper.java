package kr.co.lanvivia.zultalks.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Debug;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;

import kr.co.lanvivia.zultalks.AppConfig;

/**
 * Helpers shared by the screens: per-screen set-up, the start checks, ages, distances and the
 * image loader.
 */
public class ActivityHelper {

	private static final String PREFS = "ActivityHelper";

	/** Only Portrait Mode. Installs no window decor, so requestWindowFeature may still follow. */
	public static void init(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** A debugger attached to the app blocks it. */
	public static boolean isBlocked() {
		return Debug.isDebuggerConnected();
	}

	/** The install is valid while it runs under the app's own package name. */
	public static boolean isInstallValid(Context context) {
		return "kr.co.lanvivia.zultalks".equals(context.getPackageName());
	}

	/** The flag the server sets by push ("isValidApp"); valid until it says otherwise. */
	public static boolean isAppValid(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("isValidApp", true);
	}

	public static void setValidApp(Context context, boolean valid) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("isValidApp", valid).commit();
	}

	/** Korean age: the birth year counts as 1. */
	public static int getAge(int birthYear) {
		return Calendar.getInstance().get(Calendar.YEAR) - birthYear + 1;
	}

	public static int toBirthYear(int age) {
		return Calendar.getInstance().get(Calendar.YEAR) - age + 1;
	}

	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/** Whole kilometres from the current position to the given one. */
	public static long getDistance(double latitude, double longitude) {
		float[] meters = new float[1];
		Location.distanceBetween(AppConfig.latitude, AppConfig.longitude, latitude, longitude, meters);
		return Math.round(meters[0] / 1000);
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();
		ImageLoader.getInstance().init(config);
	}
}
