package kr.co.lanvivia.zultalks.around.model;

import org.json.JSONObject;

// SKELETON (issue 5 fills it)
public class AroundItem {
	public String userId, nickname, gender, intro, photoYn, photoConfirmYn, photoName, lastAccess;
	public int birth;
	public double latitude, longitude;
	public AroundItem(JSONObject json) throws Exception { }
}
