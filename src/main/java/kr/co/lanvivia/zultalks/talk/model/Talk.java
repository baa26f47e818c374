package kr.co.lanvivia.zultalks.talk.model;

import org.json.JSONObject;

// SKELETON (issue 6 fills it)
public class Talk {
	public String id, userId, userName, content, distance, prefix, info, photoFlag, profileFlag, profileFlag2, profileVisible, profileExtra;
	public Talk(JSONObject json) throws Exception { }
	public String getPhotoUrl() { return null; }
	public String getGender() { return null; }
	public int getAge() { return 0; }
}
