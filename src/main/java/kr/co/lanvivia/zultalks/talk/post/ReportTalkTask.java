/*
 * Reports a talk post to the server. The request carries the reporting user, the target id, the
 * post content and the report text. onPostExecute shows a toast and sets reported only when the
 * reply's "result" is "success", and the callback then runs with the task itself.
 */
package kr.co.lanvivia.zultalks.talk.post;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;

import java.net.URLEncoder;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

import org.json.JSONObject;

public class ReportTalkTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String targetId;
	private ResultCallback<ReportTalkTask> callback;
	private boolean reported = false;
	/**
	 * The reported post's text, sent as "content"; reportContent holds the reporter's own text,
	 * sent as "reportContent".
	 */
	private String content;
	private String reportContent;

	public ReportTalkTask(Context context, String targetId, String content, String reportContent, ResultCallback<ReportTalkTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.reportContent = reportContent;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String response = null;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "report");
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("targetid", this.targetId);
			// Both texts are URL-encoded with UTF-8 before going into the JSON, so a space becomes
			// "+" and Hangul becomes %XX sequences. A null content or reportContent makes
			// URLEncoder throw, which sends nothing and leaves response null.
			json.put("content", URLEncoder.encode(this.content, "UTF-8"));
			json.put("reportContent", URLEncoder.encode(reportContent, "UTF-8"));
			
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

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			// A null response, non-JSON text or a missing "result" key all reach the catch and
			// show the "1" toast.
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("success")) {
				Toast.makeText(this.context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
				reported = true;
			} else if (json.has("msg")) {
				Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// Called after every outcome, success or failure, with the task itself.
		if (this.callback != null) {
			this.callback.onResult(ReportTalkTask.this);
		}
	}
	
}
