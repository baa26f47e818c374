package kr.co.lanvivia.zultalks.market.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.market.model.MarketList;

// SKELETON (issue 7 fills it)
public class MarketLoadTask extends AsyncTask<Void, Void, String> {
	public MarketLoadTask(Context context, MarketList items, String category, int pageSize, int offset, ResultCallback<MarketLoadTask> callback) { }
	protected String doInBackground(Void... params) { return null; }
	public boolean isSuccess() { return false; }
	public int getResultCount() { return 0; }
}
