/*
 * Publishes a new talk post, with optional attached files, behind a cancellable progress dialog.
 * onPreExecute opens the dialog on the UI thread. doInBackground encrypts the post fields and
 * sends them along with each file stream. onPostExecute parses the reply, may update the shared
 * ChatSocket.points, and closes the dialog. Cancelling from the dialog routes through onCancelled
 * instead of onPostExecute, and each of these two paths dismisses the dialog and invokes the
 * callback.
 */
package kr.co.lanvivia.zultalks.talk.post;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.common.util.AesEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;

import org.json.JSONObject;

public class WriteTalkTask extends AsyncTask<Void, Void, String> {
	private Context context;
	/**
	 * Created in onPreExecute, so it is null until execute() runs; both finishing paths null-check
	 * it.
	 */
	private ProgressDialog progressDialog;
	private String content;
	private boolean showProfilePhoto;
	/**
	 * Iteration follows insertion order, so files are attached in the order the caller added them,
	 * and each key becomes part of the upload field name.
	 */
	private LinkedHashMap<String, File> uploadFiles;
	private ResultCallback<WriteTalkTask> callback;
	private boolean written = false;
	private boolean closeAfter = false;
	
	public WriteTalkTask(Context context, String content, boolean showProfilePhoto, LinkedHashMap<String, File> uploadFiles, ResultCallback<WriteTalkTask> callback) {
		this.context = context;
		this.content = content;
		this.showProfilePhoto = showProfilePhoto;
		this.uploadFiles = uploadFiles;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String result = null;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "write");
			json.put("userid", UserSession.getInstance(context).getUserId());
			// The content is URL-encoded with UTF-8 before encryption; a null content throws here
			// and leaves result null.
			json.put("content", URLEncoder.encode(content, "UTF-8"));
			json.put("latitude", AppConfig.latitude);
			json.put("longitude", AppConfig.longitude);
			// When the flag is false the key is left out entirely rather than sent with another
			// value.
			if (showProfilePhoto) {
				json.put("showProfilePhotoYN", "Y");
			}
			
			// the request is encrypted with the user's key and sent as "v"
			String encryptedParam = AesEncryptor.encode(new AesEncryptor(UserSession.getInstance(context).getCryptKey()).encrypt(json.toString()));
			com.netlib.http.HttpConnection con = new com.netlib.http.HttpConnection(context);
			con.setUrl(AppConfig.siteUrl);
			con.setUsePost(true);
			con.addParam("v", encryptedParam);
			con.addParam("t", UserSession.getInstance(context).getUserId());
			if (uploadFiles != null && uploadFiles.size() > 0) {
				for (Map.Entry<String, File> entry : uploadFiles.entrySet()) {
					String fileName = entry.getKey();
					File file = entry.getValue();
					// Each file goes under "uploadedfile," plus its map key, so the key "a.jpg"
					// gives "uploadedfile,a.jpg". A missing file throws FileNotFoundException
					// here, before connect(), so nothing is sent.
					con.addFile("uploadedfile,"+fileName, new FileInputStream(file));
				}
			}
			con.connect();
			
			result = con.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			
			// A "fail" result is a refused post: its "msg" is shown and the post is not written.
			// Otherwise the "result" text is shown, and the fixed message appears when it is missing.
			boolean failed = json.optString("result").equals("fail");
			Toast.makeText(context, failed ? json.optString("msg", "게시물 등록 중 오류가 발생하였습니다.2") : json.optString("result", "게시물이 등록되었습니다."), Toast.LENGTH_SHORT).show();
			
			closeAfter = json.optBoolean("close", false);
			// If "point" is present but not a number, getInt throws, written stays false, and the
			// "1" toast follows the first one.
			if (json.has("point")) {
				// A "point" value from the server overwrites the shared ChatSocket.points.
				ChatSocket.points = json.getInt("point");
			}
			// Reached only when parsing succeeds. For example, {"result":"ok"} shows "ok" and sets
			// written true, while {"result":"fail"} with no "msg" shows the "2" fallback and sets
			// written false.
			written = !failed;
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (this.callback != null) {
			this.callback.onResult(WriteTalkTask.this);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) may interrupt the upload thread, and AsyncTask then calls
				// onCancelled instead of onPostExecute.
				WriteTalkTask.this.cancel(true);
			}
		});
		progressDialog.show();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// The callback also fires on cancel, and isWritten() is still false because onPostExecute
		// never ran.
		if (this.callback != null) {
			this.callback.onResult(WriteTalkTask.this);
		}
	}
	
	public boolean isWritten() {
		return written;
	}
	
}
