/*
 * Asks the server, through an encrypted "profile"/"gender" request to AppConfig.siteUrl, which
 * gender is set for the current member, and keeps the reply's sex and msg for the callback. Both
 * fields start as "", and a failed request or unparsable reply leaves them there, because
 * onPostExecute only overwrites them when the JSON parses.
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
 * Asks the server which gender is fixed for this member: "M", "F", or "" when both are free.
 */
public class GenderInfoTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private ResultCallback<GenderInfoTask> callback;
	private String sex = "";
	private String message = "";

	public GenderInfoTask(Context context, ResultCallback<GenderInfoTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			UserSession session = UserSession.getInstance(context);
			JSONObject json = new JSONObject();
			json.put("action", "profile");
			json.put("actionType", "gender");
			json.put("userid", session.getUserId());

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
			// optString falls back to "" for a missing key, so a reply without sex reads the same
			// as one with an empty sex.
			sex = json.optString("sex", "");
			message = json.optString("msg", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (callback != null) {
			callback.onResult(this);
		}
	}

	public String getSex() { return sex; }
	public String getMessage() { return message; }
}
