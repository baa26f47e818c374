package kr.co.lanvivia.zultalks;

import android.content.Context;

import com.netlib.http.HttpConnection;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.regex.Pattern;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import standin.StandInServer;
import standin.User;

/**
 * Test support: runs the stand-in server in this JVM, points AppConfig at it, and signs members in
 * as MainActivity's login does.
 */
public class TestServer {

	public static StandInServer start() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 8280));
		String base = server.baseUrl();
		AppConfig.chatUrl = base + "chat/";
		AppConfig.siteUrl = base + "site/";
		AppConfig.mobileUrl = base + "mobile/";
		AppConfig.memoUrl = base + "memo/";
		AppConfig.latitude = 37.5665;
		AppConfig.longitude = 126.978;
		JSONObject notice = new JSONObject(post(AppConfig.chatUrl, "action", "notice"));
		AppConfig.thumbnailWidth = notice.getInt("talkCnt");
		AppConfig.thumbnailHeight = notice.getInt("marketCnt");
		AppConfig.userName = notice.getString("profileImgUrl");
		AppConfig.userPhone = notice.getString("talkImgUrl");
		AppConfig.userAddress = notice.getString("marketImgUrl");
		AppConfig.userExtra = notice.getString("chatImgUrl");
		AppConfig.jpegQuality = notice.getInt("messagePoint");
		AppConfig.maxImageSize = notice.getInt("talkEventPoint");
		ChatSocket.messagePattern = Pattern.compile(notice.getString("pattern"), Pattern.CASE_INSENSITIVE);
		return server;
	}

	/** A member on the server with a profile, as a second client plays them. */
	public static User member(String deviceId, String nickname, String gender, int age) throws Exception {
		JSONObject login = new JSONObject().put("action", "login").put("deviceId", deviceId)
				.put("latitude", AppConfig.latitude).put("longitude", AppConfig.longitude);
		JSONObject answer = new JSONObject(post(AppConfig.chatUrl, "v",
				AesEncryptor.encode(new AesEncryptor("YOUR_ENCRYPTION_KEY").encrypt(login.toString()))));
		User user = StandInServer.get().user(answer.getString("userid"));
		user.nickname = nickname;
		user.gender = gender;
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
		ChatSocket.retryCount = user.points;
		ChatSocket.serverHost = StandInServer.HOST;
		ChatSocket.userId = StandInServer.HOST;
		ChatSocket.connectionState = user.status;
		ChatSocket.deviceId = user.xdate;
		return user;
	}

	/** An encrypted request as the app sends it, from the given member. */
	public static String send(String url, User user, JSONObject payload) throws Exception {
		return post(url, "v", AesEncryptor.encode(new AesEncryptor(user.token).encrypt(payload.toString())), "t", user.id);
	}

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
