/*
 * Fetches one page of talk posts for a category and the current AppConfig location, and fills the
 * caller's TalkList with them. The constructor's length and lastIdx choose the page: lastIdx 0
 * asks for a fresh first page that replaces the list, and a positive lastIdx appends the next
 * page. onPostExecute parses the JSON array into Talk objects, then hands the task to the callback
 * so it can read isLoaded() and getCount().
 */
package kr.co.lanvivia.zultalks.talk.post;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import kr.co.lanvivia.zultalks.talk.model.TalkList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTalkTask extends AsyncTask<Void, Void, String> {
	private Context context;
	/**
	 * Owned by the caller and changed in place on the UI thread in onPostExecute.
	 */
	private TalkList talks;
	private ResultCallback<ListTalkTask> callback;
	private boolean loaded = false;
	private String category;
	/**
	 * Counts only the items added by this run, not the resulting list size.
	 */
	private int count = 0;
	
	private int length;
	private int lastIdx;

	public ListTalkTask(Context context, TalkList talks, String category, int length, int lastIdx, ResultCallback<ListTalkTask> callback) {
		this.context = context;
		this.talks = talks;
		this.category = category;
		this.length = length;
		this.lastIdx = lastIdx;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String response = null;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "list");
			json.put("category", category);
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("latitude", AppConfig.latitude);
			json.put("longitude", AppConfig.longitude);
			// A zero or negative length or lastIdx is left out of the request entirely rather than
			// sent as 0.
			if (length > 0) {
				json.put("length", length);
			}
			if (this.lastIdx > 0) {
				json.put("lastIdx", this.lastIdx);
			}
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
			JSONArray json = new JSONArray(result);
			// Clearing happens only after the array has parsed, so a null or malformed response
			// leaves the existing items untouched. For example, a refresh with 20 cached items and
			// 15 returned ends with 15, while lastIdx 42 with 15 returned ends with 35.
			if (this.lastIdx == 0) {
				talks.clear();
			}
			for (int i=0; i<json.length(); i++) {
				JSONObject obj = json.getJSONObject(i);
				Talk item = new Talk(obj);
				talks.add(item);
				
				count++;
			}
			
			// Set only once every element has been added; if a Talk constructor throws partway,
			// the earlier items stay in the list and in count, but loaded remains false.
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (callback != null) {
			callback.onResult(ListTalkTask.this);
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public int getCount() {
		return count;
	}
}
