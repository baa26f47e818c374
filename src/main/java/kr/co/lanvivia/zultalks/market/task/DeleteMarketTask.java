package kr.co.lanvivia.zultalks.market.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;

// SKELETON (issue 7 fills it)
public class DeleteMarketTask extends AsyncTask<Void, Void, String> {
	public DeleteMarketTask(Context context, String id, ResultCallback<DeleteMarketTask> callback) { }
	protected String doInBackground(Void... params) { return null; }
}
