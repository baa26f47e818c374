package kr.co.lanvivia.zultalks.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;

// SKELETON (issue 4 fills it)
public class ProfileUpdateTask extends AsyncTask<Void, Void, String> {
	public ProfileUpdateTask(Context context, HashMap<String, String> values, ProfileImageUrl photo, ResultCallback<ProfileUpdateTask> callback) { }
	protected String doInBackground(Void... params) { return null; }
	public boolean isSuccess() { return false; }
}
