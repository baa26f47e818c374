/*
 * Deletes one talk post on the server off the UI thread. doInBackground builds a JSON "delete"
 * request naming the session user and the post id, encrypts it with the session key and posts it.
 * onPostExecute then parses the reply on the UI thread, shows a toast and sets the deleted flag.
 * The callback receives the task itself, so callers read isDeleted() from inside onResult.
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

public class DeleteTalkTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String talkId;
	private ResultCallback<DeleteTalkTask> callback;
	/**
	 * Becomes true only when the reply's "result" equals "delete"; any other reply or error leaves
	 * it false.
	 */
	private boolean deleted = false;
	
	public DeleteTalkTask(Context context, String talkId, ResultCallback<DeleteTalkTask> callback) {
		this.context = context;
		this.talkId = talkId;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		// Stays null if building, encrypting or sending fails, and onPostExecute then treats it as
		// a parse error.
		String response = null;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "delete");
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("idx", talkId);
			
			// the request is encrypted with the user's key and sent as "v"
			String encryptedParam = AesEncryptor.encode(new AesEncryptor(UserSession.getInstance(context).getCryptKey()).encrypt(json.toString()));
			com.netlib.http.HttpConnection con = new com.netlib.http.HttpConnection(context);
			con.setUrl(AppConfig.siteUrl);
			con.setUsePost(true);
			con.addParam("v", encryptedParam);
			// The plain user id goes alongside the encrypted payload as "t".
			con.addParam("t", UserSession.getInstance(context).getUserId());
			con.connect();
			
			response = con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			// A null or non-JSON response throws here and lands in the catch with the "1" toast; a
			// JSON reply with no "result" key does the same through getString.
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("delete")) {
				Toast.makeText(context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
				deleted = true;
			} else if (json.has("msg")) {
				Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// Runs after success and after every failure, so the callback must check isDeleted()
		// rather than assume the post is gone.
		if (callback != null) {
			callback.onResult(DeleteTalkTask.this);
		}
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
}
