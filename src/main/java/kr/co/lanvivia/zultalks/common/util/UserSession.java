/*
 * Stores the signed-in user's profile, login token, push switches, agreements and the screens'
 * last selections in one SharedPreferences file named "UserSession". Each getInstance returns a
 * new object that holds only the context. Every getter reopens the file through the application
 * context, and every setter commits its one key synchronously. Instances therefore share state
 * only through that file.
 */
package kr.co.lanvivia.zultalks.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's values, kept in SharedPreferences. Gender is stored as "남" or "여".
 */
public class UserSession {

	private final Context context;

	private UserSession(Context context) {
		this.context = context;
	}

	/** Opened when used: screens take their session in a field initializer, before they have a context. */
	private SharedPreferences prefs() {
		// Reopened on every call, and the context is first used here, so it must be ready by the
		// first getter or setter.
		return context.getApplicationContext().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
	}

	/**
	 * Not a singleton: every call gives a fresh object.
	 */
	public static UserSession getInstance(Context context) {
		return new UserSession(context);
	}

	private void put(String key, String value) {
		// commit writes before it returns, and its success result is ignored.
		prefs().edit().putString(key, value).commit();
	}

	private void put(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public String getUserId() { return prefs().getString("userId", ""); }
	public void setUserId(String userId) { put("userId", userId); }

	/** The user id as a number, 0 before login. */
	public int getUserIdx() {
		try {
			// For example, "123" gives 123, while "" or any non-number gives 0.
			return Integer.parseInt(getUserId());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The key the server gave at login; every encrypted payload uses it. */
	public String getCryptKey() { return prefs().getString("token", ""); }
	/**
	 * Stored under "token", the key that getCryptKey reads.
	 */
	public void setToken(String token) { put("token", token); }

	public String getNickname() { return prefs().getString("nickname", ""); }
	public void setNickname(String nickname) { put("nickname", nickname); }

	public String getGender() { return prefs().getString("gender", ""); }
	public void setGender(String gender) { put("gender", gender); }

	public int getAge() { return prefs().getInt("age", 0); }
	public void setAge(int age) { put("age", age); }

	public String getRegion() { return prefs().getString("region", ""); }
	public void setRegion(String region) { put("region", region); }

	public String getIntro() { return prefs().getString("intro", ""); }
	public void setIntro(String intro) { put("intro", intro); }

	public String getMobile() { return prefs().getString("mobile", ""); }
	public void setMobile(String mobile) { put("mobile", mobile); }

	/**
	 * Read only; nothing here writes "score".
	 */
	public int getScore() { return prefs().getInt("score", 0); }

	/**
	 * The three push switches default to on until they are set.
	 */
	public boolean isPushSound() { return prefs().getBoolean("pushSound", true); }
	public void setPushSound(boolean on) { put("pushSound", on); }

	public boolean isPushVibe() { return prefs().getBoolean("pushVibe", true); }
	public void setPushVibe(boolean on) { put("pushVibe", on); }

	public boolean isPushEnabled() { return prefs().getBoolean("pushEnabled", true); }
	public void setPushEnabled(boolean on) { put("pushEnabled", on); }

	/**
	 * The getter and setter names differ, but both use the "chatNotice" key; the URL pair below
	 * likewise shares "chatUrl".
	 */
	public String getNotice() { return prefs().getString("chatNotice", ""); }
	public void setChatNotice(String notice) { put("chatNotice", notice); }

	public String getNoticeUrl() { return prefs().getString("chatUrl", ""); }
	public void setChatUrl(String url) { put("chatUrl", url); }

	/**
	 * Both agreements default to false.
	 */
	public boolean isTermsAgreed() { return prefs().getBoolean("termsAgreed", false); }
	public void setTermsAgreed(boolean agreed) { put("termsAgreed", agreed); }

	public boolean isPermissionAgreed() { return prefs().getBoolean("permissionAgreed", false); }
	public void setPermissionAgreed(boolean agreed) { put("permissionAgreed", agreed); }

	/**
	 * Before any save, these defaults apply: "nearF" for the around category, "all" for the market
	 * and 0 for the local index.
	 */
	public String getLastCategory() { return prefs().getString("aroundCategory", "nearF"); }
	public void saveCategory(String category) { put("aroundCategory", category); }

	public String getMarketCategory() { return prefs().getString("marketCategory", "all"); }
	public void setMarketCategory(String category) { put("marketCategory", category); }

	public int getLocalIndex() { return prefs().getInt("localIndex", 0); }
	public void saveLocalIndex(int index) { put("localIndex", index); }

	/**
	 * mode, status and the chat target are only written in this class.
	 */
	public void setMode(int mode) { put("mode", mode); }

	public void setStatus(int status) { put("status", status); }

	public void setChatTargetId(int targetId) { put("chatTargetId", targetId); }
}
