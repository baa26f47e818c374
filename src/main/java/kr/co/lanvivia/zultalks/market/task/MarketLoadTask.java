/*
 * Loads one page of a category's market posts. doInBackground sends an encrypted "list" request
 * carrying the category, offset and page size, and onPostExecute parses the JSON array reply into
 * Market rows in the caller's MarketList. Because that list is shared with the caller, it is only
 * touched in onPostExecute on the UI thread. The callback follows every outcome, and isSuccess and
 * getResultCount then tell the caller whether the page parsed and how many rows it added.
 */
package kr.co.lanvivia.zultalks.market.task;

import android.content.Context;
import android.os.AsyncTask;

import com.netlib.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.market.model.Market;
import kr.co.lanvivia.zultalks.market.model.MarketList;

/**
 * Loads one page of market posts of a category into the shared MarketList; offset 0 replaces the
 * list, a later offset appends to it.
 */
public class MarketLoadTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private MarketList items;
	private String category;
	private int pageSize;
	private int offset;
	private ResultCallback<MarketLoadTask> callback;
	private boolean success = false;
	private int count = 0;

	public MarketLoadTask(Context context, MarketList items, String category, int pageSize, int offset, ResultCallback<MarketLoadTask> callback) {
		this.context = context;
		this.items = items;
		this.category = category;
		this.pageSize = pageSize;
		this.offset = offset;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		String response = null;
		try {
			UserSession session = UserSession.getInstance(context);
			JSONObject json = new JSONObject();
			json.put("action", "market");
			json.put("actionType", "list");
			json.put("userid", session.getUserId());
			json.put("category", category);
			json.put("offset", offset);
			json.put("count", pageSize);

			HttpConnection con = new HttpConnection(context);
			con.setUrl(AppConfig.mobileUrl);
			con.setUsePost(true);
			con.addParam("v", AesEncryptor.encode(new AesEncryptor(session.getCryptKey()).encrypt(json.toString())));
			con.addParam("t", session.getUserId());
			con.connect();
			response = con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONArray json = new JSONArray(result);
			// The list is cleared only once the reply parses, so a failed first page keeps the rows.
			if (offset == 0) {
				items.clear();
			}
			// Rows are appended as they parse, so if row 5 of 20 fails to build, rows 0 to 4 stay
			// in the list, count is 5 and success stays false.
			for (int i = 0; i < json.length(); i++) {
				items.add(new Market(json.getJSONObject(i)));
				// count covers only this page, so a second page of 20 rows gives 20 even when the
				// list now holds 40.
				count++;
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (callback != null) {
			callback.onResult(this);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public int getResultCount() {
		return count;
	}
}
