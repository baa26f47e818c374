/*
 * Builds one around-list user from a server JSON object: userId, nickname, gender, birth and both
 * coordinates are required and throw when missing, while the text fields default to empty and the
 * two photo flags default to "N".
 */
package kr.co.lanvivia.zultalks.around.model;

import org.json.JSONObject;

/**
 * One user of the around list, as the server's "around" list gives them.
 */
public class AroundItem {
	public String userId, nickname, gender, intro, photoYn, photoConfirmYn, photoName, lastAccess;
	public int birth;
	public double latitude, longitude;

	public AroundItem(JSONObject json) throws Exception {
		userId = json.getString("userId");
		nickname = json.getString("nickname");
		gender = json.getString("gender");
		birth = json.getInt("birth");
		intro = json.optString("intro");
		photoYn = json.optString("photoYn", "N");
		photoConfirmYn = json.optString("photoConfirmYn", "N");
		photoName = json.optString("photoName");
		lastAccess = json.optString("lastAccess");
		latitude = json.getDouble("latitude");
		longitude = json.getDouble("longitude");
	}
}
