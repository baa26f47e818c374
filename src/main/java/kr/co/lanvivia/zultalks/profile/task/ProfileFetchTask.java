/*
 * Fetches the photo state of one member, userId, on behalf of the session user through an
 * encrypted "profile"/"info" request to AppConfig.siteUrl. onPostExecute copies four reply fields
 * into the task only when result is "success", and the callback then reads them through getters.
 * Several getters return the same photoYn, confirmYn, photoCode or userId under other names. On
 * any failure the fields keep their defaults of "N" for the flags and "" for the code.
 */
package kr.co.lanvivia.zultalks.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

/**
 * Fetches a member's photo state: whether there is a photo, whether it was confirmed (only then
 * others see it), its code, and whether the asking user has a confirmed photo of their own.
 */
public class ProfileFetchTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String userId;
	private ResultCallback<ProfileFetchTask> callback;
	private boolean success = false;
	private String photoYn = "N";
	private String confirmYn = "N";
	private String photoCode = "";
	private String myPhotoYn = "N";

	public ProfileFetchTask(Context context, String userId, ResultCallback<ProfileFetchTask> callback) {
		this.context = context;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			UserSession session = UserSession.getInstance(context);
			JSONObject json = new JSONObject();
			json.put("action", "profile");
			json.put("actionType", "info");
			json.put("userid", session.getUserId());
			json.put("targetId", userId);

			com.netlib.http.HttpConnection con = new com.netlib.http.HttpConnection(context);
			con.setUrl(AppConfig.siteUrl);
			con.setUsePost(true);
			con.addParam("v", AesEncryptor.encode(new AesEncryptor(session.getCryptKey()).encrypt(json.toString())));
			con.addParam("t", session.getUserId());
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
			// getString throws on a missing key, so the fields are set in order until one is
			// absent; a reply lacking photoCode still updates photoYn and confirmYn but leaves
			// success false.
			if (json.getString("result").equals("success")) {
				photoYn = json.getString("photoYn");
				confirmYn = json.getString("photoConfirmYn");
				photoCode = json.getString("photoCode");
				myPhotoYn = json.getString("myPhotoYn");
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (callback != null) {
			callback.onResult(this);
		}
	}

	public boolean isSuccess() { return success; }
	public String getPhotoYn() { return photoYn; }
	public String getPhotoExists() { return photoYn; }
	public String getPhotoFriendYn() { return confirmYn; }
	public String getPhotoConfirmed() { return confirmYn; }
	public String getTargetPhotoPermission() { return confirmYn; }
	public String getProfileCode() { return photoCode; }
	public String getPhotoPath() { return photoCode; }
	public String getAuthInfo() { return photoCode; }
	/**
	 * This returns the requested member's id, not a value from the reply.
	 */
	public String getPhotoId() { return userId; }
	public String getMyPhotoPermission() { return myPhotoYn; }
}
