/*
 * Holds one talk post parsed from a JSON object and derives the photo URL, gender and age from its
 * fields. Every key must be present, or the constructor throws.
 */
package kr.co.lanvivia.zultalks.talk.model;

import org.json.JSONObject;

import kr.co.lanvivia.zultalks.AppConfig;

/**
 * One talk post. info is the author's gender and age, e.g. "남25세"; distance is km as a number.
 */
public class Talk {
	public String id, userId, userName, content, distance, prefix, info, photoFlag, profileFlag, profileFlag2, profileVisible, profileExtra;

	public Talk(JSONObject json) throws Exception {
		id = json.getString("id");
		userId = json.getString("userId");
		userName = json.getString("userName");
		content = json.getString("content");
		distance = json.getString("distance");
		prefix = json.getString("prefix");
		info = json.getString("info");
		photoFlag = json.getString("photoFlag");
		profileFlag = json.getString("profileFlag");
		profileFlag2 = json.getString("profileFlag2");
		profileVisible = json.getString("profileVisible");
		profileExtra = json.getString("profileExtra");
	}

	public String getPhotoUrl() {
		return AppConfig.talkImgUrl + "idx=" + id;
	}

	public String getGender() {
		// Any info not starting with "남" counts as "여".
		return info.startsWith("남") ? "남" : "여";
	}

	public int getAge() {
		// Only the digits are kept, so "남25세" gives 25, and info without digits throws
		// NumberFormatException.
		return Integer.parseInt(info.replaceAll("[^0-9]", ""));
	}
}
