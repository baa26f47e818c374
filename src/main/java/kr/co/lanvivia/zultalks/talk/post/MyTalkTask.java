/*
 * Loads the session user's own talk settings: it sends a "myTalk" request, and a "success" reply
 * fills the content text and the profile-photo flag. The class extends the raw AsyncTask, so
 * doInBackground returns an Object and onPostExecute casts it back to String. Callers read
 * isLoaded() and getContent() in the callback, which runs whatever the outcome.
 */
package kr.co.lanvivia.zultalks.talk.post;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

import org.json.JSONObject;

public class MyTalkTask extends AsyncTask {
	private Context context;
	private ResultCallback<MyTalkTask> callback;
	private boolean loaded = false;
	/**
	 * Starts empty, so getContent() returns "" rather than null before a successful load or when
	 * loading fails.
	 */
	private String content = "";
	/**
	 * Filled from "isShowProfilePhoto" on success, and false when that key is absent.
	 */
	private boolean showProfilePhoto = false;

	public MyTalkTask(Context context, ResultCallback<MyTalkTask> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String response = null;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "myTalk");
			json.put("userid", UserSession.getInstance(context).getUserId());
			
			// the request is encrypted with the user's key and sent as "v"
			String encryptedParam = AesEncryptor.encode(new AesEncryptor(UserSession.getInstance(context).getCryptKey()).encrypt(json.toString()));
			com.netlib.http.HttpConnection con = new com.netlib.http.HttpConnection(context);
			con.setUrl(AppConfig.siteUrl);
			con.setUsePost(true);
			con.addParam("v", encryptedParam);
			con.addParam("t", UserSession.getInstance(context).getUserId());
			con.connect();
			
			response = con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public String getContent() {
		return this.content;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		try {
			// The cast matches the String returned by doInBackground; a null result makes
			// JSONObject throw, and the catch handles it.
			JSONObject json = new JSONObject((String) result);
			// Only "success" sets loaded; any other reply shows the server's "msg" if present, and
			// the "2" fallback message otherwise.
			if (json.getString("result").equals("success")) {
				this.content = json.optString("content", "");
				this.showProfilePhoto = json.optBoolean("isShowProfilePhoto", false);
				
				loaded = true;
			} else if (json.has("msg")) {
				Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (callback != null) {
			callback.onResult(MyTalkTask.this);
		}
	}
}
