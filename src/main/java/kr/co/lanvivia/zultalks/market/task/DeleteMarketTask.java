/*
 * Deletes one market post on the server. doInBackground builds a JSON request with action
 * "market", actionType "delete", the session's user id and the post idx, encrypts it with the
 * session key and posts it to AppConfig.mobileUrl. onPostExecute then reads the reply on the UI
 * thread and toasts the outcome. The callback fires after every outcome, so the caller reads
 * isDeleted() to tell success from failure.
 */
package kr.co.lanvivia.zultalks.market.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.netlib.http.HttpConnection;

import org.json.JSONObject;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

/**
 * Deletes one of the user's market posts by id and then always notifies the callback.
 */
public class DeleteMarketTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String id;
	private ResultCallback<DeleteMarketTask> callback;
	private boolean deleted = false;

	public DeleteMarketTask(Context context, String id, ResultCallback<DeleteMarketTask> callback) {
		this.context = context;
		this.id = id;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		String response = null;
		try {
			UserSession session = UserSession.getInstance(context);
			JSONObject json = new JSONObject();
			json.put("action", "market");
			json.put("actionType", "delete");
			json.put("userid", session.getUserId());
			json.put("idx", id);

			HttpConnection con = new HttpConnection(context);
			con.setUrl(AppConfig.mobileUrl);
			con.setUsePost(true);
			// The request body travels only inside "v", AES-encrypted with the session key and
			// then encoded, while "t" carries the user id unencrypted beside it.
			con.addParam("v", AesEncryptor.encode(new AesEncryptor(session.getCryptKey()).encrypt(json.toString())));
			con.addParam("t", session.getUserId());
			con.connect();
			response = con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception leaves response null, which onPostExecute then fails to parse.
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Only the literal result "delete" counts as done; any other value toasts the server's
			// msg, or the default text when msg is absent.
			if (json.getString("result").equals("delete")) {
				Toast.makeText(context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
				deleted = true;
			} else {
				Toast.makeText(context, json.optString("msg", "게시물 삭제 중 오류가 발생하였습니다."), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
		}
		if (callback != null) {
			callback.onResult(this);
		}
	}

	public boolean isDeleted() {
		return deleted;
	}
}
