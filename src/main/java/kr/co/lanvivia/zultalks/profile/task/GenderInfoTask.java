package kr.co.lanvivia.zultalks.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;

// SKELETON (issue 4 fills it)
public class GenderInfoTask extends AsyncTask<Void, Void, String> {
	public GenderInfoTask(Context context, ResultCallback<GenderInfoTask> callback) { }
	protected String doInBackground(Void... params) { return null; }
	public String getSex() { return null; }
	public String getMessage() { return null; }
}
