/*
 * Sets the app up against StandInServer inside the test JVM and acts as other members. start()
 * binds the server, writes its URLs and a fixed position into AppConfig, then requests the notice
 * and copies its sizes, image URLs, point costs and message pattern into the static config.
 * member() logs a device in through the encrypted login and then edits the returned server-side
 * User directly. signIn() copies that user into UserSession and ChatSocket. send() and post()
 * encrypt and send requests, and writeMemo() completes a memo dialog the caller opened and checks
 * the points, local database and server results.
 */
package kr.co.lanvivia.zultalks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.netlib.http.HttpConnection;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.regex.Pattern;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.data.MemoDbHelper;
import standin.StandInServer;
import standin.User;

/**
 * Test support: runs the stand-in server in this JVM, points AppConfig at it, and signs members in
 * as MainActivity's login does.
 */
public class TestServer {

	public static StandInServer start() throws Exception {
		// The port comes from -Dstart.port's sibling property standin.port, defaulting to 8280;
		// the URLs below come from the server's own baseUrl.
		StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 8280));
		String base = server.baseUrl();
		AppConfig.chatUrl = base + "chat/";
		AppConfig.siteUrl = base + "site/";
		AppConfig.mobileUrl = base + "mobile/";
		AppConfig.memoUrl = base + "memo/";
		AppConfig.latitude = 37.5665;
		AppConfig.longitude = 126.978;
		// The notice request is sent unencrypted, and each getInt or getString throws a
		// JSONException if the server leaves its key out.
		JSONObject notice = new JSONObject(post(AppConfig.chatUrl, "action", "notice"));
		AppConfig.talkPageSize = notice.getInt("talkCnt");
		AppConfig.marketPageSize = notice.getInt("marketCnt");
		AppConfig.profileImgUrl = notice.getString("profileImgUrl");
		AppConfig.talkImgUrl = notice.getString("talkImgUrl");
		AppConfig.marketImgUrl = notice.getString("marketImgUrl");
		AppConfig.chatImgUrl = notice.getString("chatImgUrl");
		AppConfig.messagePoint = notice.getInt("messagePoint");
		AppConfig.talkEventPoint = notice.getInt("talkEventPoint");
		// The pattern is compiled case-insensitive; MarketActivityTest shows the write screen
		// checks text against it before sending.
		ChatSocket.messagePattern = Pattern.compile(notice.getString("pattern"), Pattern.CASE_INSENSITIVE);
		return server;
	}

	/** A member on the server with a profile, as a second client plays them. */
	public static User member(String deviceId, String nickname, String gender, int age) throws Exception {
		JSONObject login = new JSONObject().put("action", "login").put("deviceId", deviceId)
				.put("latitude", AppConfig.latitude).put("longitude", AppConfig.longitude);
		// The login is encrypted with a key object built from the fixed key string, since the
		// member has no token yet; later requests in send() use the member's token as the key.
		JSONObject answer = new JSONObject(post(AppConfig.chatUrl, "v",
				AesEncryptor.encode(new AesEncryptor("YOUR_ENCRYPTION_KEY").encrypt(login.toString()))));
		// The server runs in this JVM, so the returned User is its live record and the field
		// changes below take effect without any request.
		User user = StandInServer.get().user(answer.getString("userid"));
		user.nickname = nickname;
		user.gender = gender;
		// For age 25 in year Y the birth year is Y - 24, which the app's age display turns back
		// into 25, as AroundActivityTest's "(여22세)" for age 22 checks.
		user.birthYear = Calendar.getInstance().get(Calendar.YEAR) - age + 1;
		user.intro = "안녕하세요 " + nickname;
		user.region = "서울";
		return user;
	}

	/** Signs the app in as this member: UserSession and ChatSocket as MainActivity's login fills them. */
	public static User signIn(Context context, String deviceId, String nickname, String gender, int age) throws Exception {
		User user = member(deviceId, nickname, gender, age);
		UserSession session = UserSession.getInstance(context);
		session.setUserId(user.id);
		session.setToken(user.token);
		session.setNickname(nickname);
		session.setGender(gender);
		session.setAge(age);
		session.setRegion(user.region);
		session.setIntro(user.intro);
		// These statics carry what the login would have set; status and xdate are what
		// MarketWriteActivity checks before letting a member write.
		ChatSocket.points = user.points;
		ChatSocket.serverHost = StandInServer.HOST;
		ChatSocket.fileServerHost = StandInServer.HOST;
		ChatSocket.connectionState = user.status;
		ChatSocket.restrictedUntil = user.xdate;
		return user;
	}

	/**
	 * Sends text from the open ChargeDialog; checks that it costs AppConfig.messagePoint points and heads
	 * from's conversation list with to's nickname, gender and age; returns what to then fetches from from.
	 */
	public static String writeMemo(Context context, User from, User to, String text) throws Exception {
		int points = ChatSocket.points;
		// Clearing toasts first makes the wait below end only on a toast produced by this send.
		ShadowToast.reset();
		// The latest dialog must be the memo dialog the caller's click has just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.charge_et)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper so the send's
		// result can post its toast.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("쪽지를 보냈습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(points - AppConfig.messagePoint, ChatSocket.points);
		// from is the server's record, so this checks that the app's balance and the server's
		// balance agree after the charge.
		assertEquals(from.points, ChatSocket.points);
		// Joining each chat row to its list entry by targetid and ordering by idx descending puts
		// the newest message first; its entry must describe to, with gender "남" stored as "M" and
		// anything else as "F", and its nickname must be from's.
		Cursor c = new MemoDbHelper(context).getReadableDatabase().rawQuery("SELECT l.targetid, l.targetNickname, l.targetSex"
				+ ", l.targetBirthYear, c.nickname FROM chatList l, chat c WHERE c.targetid=l.targetid ORDER BY c.idx DESC", null);
		c.moveToFirst();
		assertEquals(to.id + " " + to.nickname + " " + (to.gender.equals("남") ? "M" : "F") + " " + to.birthYear + " " + from.nickname,
				c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
		c.close();
		// Fetching as to, with to's token, shows the memo arrived: the first entry of the list
		// must come from from and carry the sent text.
		JSONObject memo = new JSONObject(send(AppConfig.memoUrl, to, new JSONObject().put("action", "memoList"))).getJSONArray("list").getJSONObject(0);
		assertEquals(from.id, memo.getString("userid"));
		return memo.getString("msg");
	}

	/** An encrypted request as the app sends it, from the given member. */
	public static String send(String url, User user, JSONObject payload) throws Exception {
		// The payload is encrypted with the member's token as key, and the "t" parameter carries
		// the member id alongside it.
		return post(url, "v", AesEncryptor.encode(new AesEncryptor(user.token).encrypt(payload.toString())), "t", user.id);
	}

	/**
	 * params must hold name, value pairs in order; each pair becomes one POST parameter.
	 */
	public static String post(String url, String... params) throws Exception {
		HttpConnection con = new HttpConnection(null);
		con.setUrl(url);
		con.setUsePost(true);
		for (int i = 0; i < params.length; i += 2) {
			con.addParam(params[i], params[i + 1]);
		}
		con.connect();
		return con.getResponse();
	}
}
