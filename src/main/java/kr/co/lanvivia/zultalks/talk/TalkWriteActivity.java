/*
 * A screen for writing a talk post, with 1 to 200 characters of text, at most one attached image
 * from the gallery or camera, and a checkbox for showing the profile photo. On creation it checks
 * ChatSocket.connectionState, fills the header from UserSession, loads a notice page into a
 * WebView and starts MyTalkTask to prefill the text. Picker results come back through
 * onActivityResult into selectedImages. submitTalk sends the text, the checkbox state and
 * selectedImages to WriteTalkTask, and sets RESULT_OK and finishes only when the write succeeds.
 */
package kr.co.lanvivia.zultalks.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.FilePathResolver;
import kr.co.lanvivia.zultalks.profile.task.ProfileFetchTask;
import kr.co.lanvivia.zultalks.talk.post.MyTalkTask;
import kr.co.lanvivia.zultalks.talk.post.WriteTalkTask;
import kr.co.lanvivia.zultalks.wv.CAndroid;
import kr.co.lanvivia.zultalks.wv.webChromeClient;
import kr.co.lanvivia.zultalks.wv.webViewClient;

public class TalkWriteActivity extends Activity {
	/**
	 * The two request codes must differ so onActivityResult can tell a gallery pick from a camera
	 * shot.
	 */
	private final int pickRequestCode = 0;
	private final int cameraRequestCode = 1;
	private Context context = this;
	/**
	 * Runs at construction, before onCreate, with the activity itself as the context.
	 */
	private UserSession userInfo = UserSession.getInstance(context);
	private ImageView closeView;
	private TextView userInfoView;
	private EditText contentEdit;
	private CheckBox showProfileCheck;
	private TextView attachPhotoView;
	private Button galleryButton;
	private Button cameraButton;
	private Button submitButton;
	private WebView infoWebView;
	/**
	 * Keyed by file path and passed to WriteTalkTask as is; it holds at most one entry because
	 * onActivityResult clears it before each insert.
	 */
	private LinkedHashMap<String, File> selectedImages = new LinkedHashMap<String, File>();

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_talk_write);
		initViews();
	}

	private void initViews() {
		// The "noe" state also shows ChatSocket.restrictedUntil in the toast; both states call
		// finish, but the lines after the if-chain still run in this call.
		if (ChatSocket.connectionState.equals("noe")) {
			Toast.makeText(context, "일시적으로 이용이 제한되었습니다.("+ChatSocket.restrictedUntil+"까지)", Toast.LENGTH_SHORT).show();
			finish();
		} else if (ChatSocket.connectionState.equals("nok")) {
			Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
			finish();
		}

		closeView = (ImageView) findViewById(R.id.close_iv);
		userInfoView = (TextView) findViewById(R.id.user_info_tv);
		contentEdit = (EditText) findViewById(R.id.content_et);
		showProfileCheck = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
		attachPhotoView = (TextView) findViewById(R.id.attach_photo_tv);
		galleryButton = (Button) findViewById(R.id.attach_gallery_btn);
		cameraButton = (Button) findViewById(R.id.attach_camera_btn);
		submitButton = (Button) findViewById(R.id.submit_btn);
		infoWebView = (WebView)findViewById(R.id.info_wv);

		closeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// The header text is colored by comparing the session gender with the value "남"; any other
		// value, including an empty one, takes the second color.
		if(userInfo.getGender().equals("남")) {
			userInfoView.setTextColor(Color.parseColor("#0052FE"));
		} else {
			userInfoView.setTextColor(Color.parseColor("#FC1EFD"));
		}
		// Gender, age and nickname are joined with no separators, e.g. gender "남", age 25,
		// nickname "abc" gives "[남25세]abc".
		userInfoView.setText("["+ userInfo.getGender()+ userInfo.getAge() + "세]" + userInfo.getNickname());
		
		showProfileCheck = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
		// Fires on both checking and unchecking, and each change starts a profile fetch. When the
		// fetch succeeds with photoYn other than "Y", the box is unchecked; that change fetches
		// once more, but setChecked(false) on an unchecked box doesn't fire again, so it stops
		// there.
		showProfileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					new ProfileFetchTask(context, userInfo.getUserId(), new ResultCallback<ProfileFetchTask>() {
						@Override
						public void onResult(ProfileFetchTask result) {
							if(result.isSuccess() && !result.getPhotoYn().equals("Y")) {
								showProfileCheck.setChecked(false);
								Toast.makeText(context, "프로필 사진 등록 후에 체크해주세요", Toast.LENGTH_SHORT).show();
							}
						}
					}).execute();
			}
		});

		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, pickRequestCode);
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(i, cameraRequestCode);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				submitTalk();
			}
		});


		infoWebView.setWebChromeClient(new webChromeClient(context));
		infoWebView.setWebViewClient(new webViewClient(context));
		// Page JavaScript reaches the CAndroid object under the name "android".
		infoWebView.addJavascriptInterface(new CAndroid(context), "android");
		infoWebView.setHorizontalScrollBarEnabled(false);
		infoWebView.getSettings().setJavaScriptEnabled(true);
		infoWebView.loadUrl(AppConfig.chatUrl+"/webview/talkNotice.php");

		// loadMyTalk fills the edit box with the user's existing talk text, if any.
		loadMyTalk();
	}

	/**
	 * An empty or unloaded result leaves whatever is already in the edit box.
	 */
	private void loadMyTalk() {
		new MyTalkTask(context, new ResultCallback<MyTalkTask>(){
			@Override
			public void onResult(MyTalkTask result) {
				if(result.isLoaded()) {
					String content = result.getContent();
					if(content.length()>0) {
						contentEdit.setText(content);
					}
				}
			}
		}).execute();
	}

	private void submitTalk() {
		// Quotes are doubled before the length check, so they count twice: "it's" is 4 characters
		// typed but 5 when checked against 200.
		final String content = contentEdit.getText().toString().replace("'", "''");

		if(content.length() < 1 || content.length() > 200) {
			Toast.makeText(this, "내용의 길이는 1~200자 입니다.", Toast.LENGTH_SHORT).show();
		} else if(ChatSocket.messagePattern!=null && ChatSocket.messagePattern.matcher(content).find()) {
			Toast.makeText(this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
		} else {
			// The checkbox is read at submit time; on a failed write the screen stays open with
			// the text kept.
			new WriteTalkTask(context, content, showProfileCheck.isChecked(), selectedImages, new ResultCallback<WriteTalkTask>(){
				@Override
				public void onResult(WriteTalkTask result) {
					if(result.isWritten()) {
						setResult(RESULT_OK);
						finish();
					}
				}
			}).execute(new Void[]{null, null, null});
		}
	}

	/**
	 * Takes the last row of the external images table as the camera shot. The rows are sorted by
	 * _id, so the last row is the newest image.
	 */
	private String getLastImagePath() {
		final String[] imageColumns = {MediaStore.Images.Media.DATA };
		Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media._ID);
		String imagePath = null;
		// moveToLast is false on an empty table, so the method returns null then.
		if (imageCursor!=null && imageCursor.moveToLast()){
			imagePath = imageCursor.getString(0);
		}
		if (imageCursor!=null) imageCursor.close();
		return imagePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				// Other request codes and non-OK results, such as a cancelled picker, leave the
				// current selection as it was.
				if (requestCode == pickRequestCode || requestCode == cameraRequestCode) {
					String path = "";

					if (requestCode == pickRequestCode) {
						path = FilePathResolver.getPath(context, data.getData());
					} else if(requestCode == cameraRequestCode) {
						path = getLastImagePath();
					}

					// Clearing first means a new pick replaces the earlier one instead of adding
					// to it.
					selectedImages.clear();
					selectedImages.put(path, new File(path));
					attachPhotoView.setText("사진첨부: 첨부됨");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "사진을 첨부하지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
