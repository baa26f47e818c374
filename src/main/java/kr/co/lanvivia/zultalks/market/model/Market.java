package kr.co.lanvivia.zultalks.market.model;

import org.json.JSONObject;

/**
 * One market post as the server lists it: the writer line as posted ("[남25세]kim"), the writer's
 * own nickname, gender and age, the post's category, content, position and photo name.
 */
public class Market {
	public String _id, userId, writer, nickname, gender, category, content, photo;
	public int age;
	public double latitude, longitude;

	public Market(JSONObject json) throws Exception {
		_id = json.getString("_id");
		userId = json.getString("userid");
		writer = json.getString("writer");
		nickname = json.getString("nickname");
		gender = json.getString("gender");
		age = json.getInt("age");
		category = json.getString("category");
		content = json.getString("content");
		photo = json.optString("photo", "");
		latitude = json.getDouble("latitude");
		longitude = json.getDouble("longitude");
	}
}
