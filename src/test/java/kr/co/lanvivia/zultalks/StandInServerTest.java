/*
 * Runs the request protocol against TestServer under Robolectric. A login to AppConfig.chatUrl,
 * encrypted with a fixed key, returns a user id and a token. Later requests to AppConfig.siteUrl
 * are read only when they are encrypted with that token and sent with the user id in "t".
 */
package kr.co.lanvivia.zultalks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Test
	public void loginGivesAKeyThatLaterRequestsMustBeEncryptedWith() throws Exception {
		TestServer.start();
		JSONObject login = new JSONObject().put("action", "login").put("deviceId", "server-test-device");
		JSONObject answer = new JSONObject(TestServer.post(AppConfig.chatUrl,
				"v", AesEncryptor.encode(new AesEncryptor("YOUR_ENCRYPTION_KEY").encrypt(login.toString()))));
		String userId = answer.getString("userid");
		String token = answer.getString("token");
		assertEquals("ok", answer.getString("status"));
		assertEquals("127.0.0.1", answer.getString("server"));

		// Encrypted with the token, the request is read: the server names the action it got.
		String request = new JSONObject().put("action", "whoami").toString();
		JSONObject understood = new JSONObject(TestServer.post(AppConfig.siteUrl,
				"v", AesEncryptor.encode(new AesEncryptor(token).encrypt(request)), "t", userId));
		assertEquals("알 수 없는 요청입니다: whoami", understood.getString("msg"));

		// The same body under another key with the same "t" is refused, so the server checks the
		// key that goes with that user id.
		JSONObject refused = new JSONObject(TestServer.post(AppConfig.siteUrl,
				"v", AesEncryptor.encode(new AesEncryptor("another-key").encrypt(request)), "t", userId));
		assertEquals("인증에 실패하였습니다.", refused.getString("msg"));

		// The same device signs in as the same member, with a new key.
		JSONObject again = new JSONObject(TestServer.post(AppConfig.chatUrl,
				"v", AesEncryptor.encode(new AesEncryptor("YOUR_ENCRYPTION_KEY").encrypt(login.toString()))));
		assertEquals(userId, again.getString("userid"));
		// Each login gives a fresh token while the device keeps its user id.
		assertTrue(!token.equals(again.getString("token")));
	}
}
