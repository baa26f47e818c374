/*
 * Saves the session user's profile. doInBackground posts the four map values, encrypted, to
 * AppConfig.siteUrl and attaches the photo file when one was picked. After a "success" reply,
 * onPostExecute copies the same values into UserSession together with the region the server
 * returns. Failures toast the server's msg or a default text, and the callback runs in every case.
 * The map must hold nickname, sex, birthYear and intro.
 */
package kr.co.lanvivia.zultalks.profile.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;

/**
 * Saves the profile (nickname, sex "M"/"F", birthYear, intro) with a newly picked photo, if any;
 * on success the saved values and the region the server answers go into UserSession.
 */
public class ProfileUpdateTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private HashMap<String, String> values;
	private ProfileImageUrl photo;
	private ResultCallback<ProfileUpdateTask> callback;
	private boolean success = false;

	public ProfileUpdateTask(Context context, HashMap<String, String> values, ProfileImageUrl photo, ResultCallback<ProfileUpdateTask> callback) {
		this.context = context;
		this.values = values;
		this.photo = photo;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			UserSession session = UserSession.getInstance(context);
			JSONObject json = new JSONObject();
			json.put("action", "profile");
			json.put("actionType", "update");
			json.put("userid", session.getUserId());
			// nickname and intro are URL-encoded inside the JSON, so a space becomes "+", while
			// sex and birthYear go as they are.
			json.put("nickname", URLEncoder.encode(values.get("nickname"), "UTF-8"));
			json.put("sex", values.get("sex"));
			json.put("birthYear", values.get("birthYear"));
			json.put("intro", URLEncoder.encode(values.get("intro"), "UTF-8"));

			com.netlib.http.HttpConnection con = new com.netlib.http.HttpConnection(context);
			con.setUrl(AppConfig.siteUrl);
			con.setUsePost(true);
			con.addParam("v", AesEncryptor.encode(new AesEncryptor(session.getCryptKey()).encrypt(json.toString())));
			con.addParam("t", session.getUserId());
			if (photo != null && photo.isChanged) {
				// The file is read from the app cache dir under photo.fileName, so it must be
				// written there before the task runs; the part name joins "uploadedfile" and the
				// file name with a comma.
				con.addFile("uploadedfile," + photo.fileName, new FileInputStream(new File(context.getCacheDir(), photo.fileName)));
			}
			con.connect();
			return con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("success")) {
				UserSession session = UserSession.getInstance(context);
				session.setNickname(values.get("nickname"));
				// Any sex other than "M" is stored as "여".
				session.setGender(values.get("sex").equals("M") ? "남" : "여");
				session.setAge(ActivityHelper.getAge(Integer.parseInt(values.get("birthYear"))));
				session.setIntro(values.get("intro"));
				// region is read last, so a reply without it has already updated the nickname,
				// gender, age and intro in the session, yet falls into the catch with success
				// false.
				session.setRegion(json.getString("region"));
				success = true;
			} else {
				Toast.makeText(context, json.optString("msg", "프로필 저장 중 오류가 발생하였습니다."), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "프로필 저장 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
		}

		if (callback != null) {
			callback.onResult(this);
		}
	}

	public boolean isSuccess() { return success; }
}
