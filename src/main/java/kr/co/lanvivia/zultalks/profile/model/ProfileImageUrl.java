package kr.co.lanvivia.zultalks.profile.model;

import java.net.URLEncoder;

import kr.co.lanvivia.zultalks.AppConfig;

/**
 * A user's profile photo: its URL on the notice's profile image address, and, once the user picks
 * a new one, the cached file that is to be uploaded.
 */
public class ProfileImageUrl {

	public String url;

	public boolean isChanged = false;

	public String fileName;

	public void build(String userId, String photoCode) {
		try {
			url = AppConfig.profileImgUrl + "id=" + URLEncoder.encode(userId, "UTF-8") + "&code=" + URLEncoder.encode(photoCode, "UTF-8");
		} catch (Exception e) {
			url = AppConfig.profileImgUrl;
		}
	}
}
