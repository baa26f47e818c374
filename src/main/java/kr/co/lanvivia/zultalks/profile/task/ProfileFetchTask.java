package kr.co.lanvivia.zultalks.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;

// SKELETON (issue 4 fills it)
public class ProfileFetchTask extends AsyncTask<Void, Void, String> {
	public ProfileFetchTask(Context context, String userId, ResultCallback<ProfileFetchTask> callback) { }
	protected String doInBackground(Void... params) { return null; }
	public boolean isSuccess() { return false; }
	public String getPhotoYn() { return null; }
	public String getPhotoExists() { return null; }
	public String getPhotoFriendYn() { return null; }
	public String getPhotoConfirmed() { return null; }
	public String getProfileCode() { return null; }
	public String getPhotoId() { return null; }
	public String getPhotoPath() { return null; }
	public String getAuthInfo() { return null; }
	public String getMyPhotoPermission() { return null; }
	public String getTargetPhotoPermission() { return null; }
}
