/*
 * Provides a screen for writing a market post: the user picks one category from a set of radio
 * buttons, types up to 200 characters and may attach a gallery image, while a WebView shows a
 * notice page. On start it checks ChatSocket.connectionState and reads the session's key and user
 * id. It then calls loadTalkContent, which asks the server for the user's existing text and may
 * replace the category and text. Sending builds a JSON object, encrypts it with the session key
 * and sends it through UploadThread (with the image) or HttpPostThread (without). Both threads
 * report to resultHandler, which shows the outcome, hides the progress dialog and may close the
 * screen with the category as its result.
 */
package kr.co.lanvivia.zultalks.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.FilePathResolver;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.wv.CAndroid;
import kr.co.lanvivia.zultalks.wv.webChromeClient;
import kr.co.lanvivia.zultalks.wv.webViewClient;

import com.netlib.http.HttpConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketWriteActivity extends Activity {

	Context context = this;
	/**
	 * Endpoint for both the load request and the post.
	 */
	String serverUrl = AppConfig.mobileUrl;
	LinearLayout titleBar = null;
	TextView titleView = null;
	ImageView closeButton = null;
	/**
	 * Session key, set in onCreate before any request is built; every request encrypts with it.
	 */
	String encryptKey = "";
	EditText contentEdit;
	WebView webView;
	String userId = ""; // 아이디
	UserSession userInfo;
	/**
	 * Local path of the picked image; it stays null until a gallery pick succeeds, and null
	 * selects HttpPostThread on send.
	 */
	private String imagePath = null;
	private TextView attachLabel;
	private ProgressDialog progressDialog; // 진행상태 대화상자
	/**
	 * Selected category key, shared by the radio listeners, loadTalkContent, the send handler and
	 * the result intent.
	 */
	private String category = "";
	/**
	 * Built in onCreate as "[" + gender + age + "세]" + nickname, shown in tv_name and sent
	 * URL-encoded with each post.
	 */
	private String nickname;

	/**
	 * Maps each category key sent to the server to its radio button; the keys define which
	 * categories are valid.
	 */
	private HashMap<String, RadioButton> categoryButtons;

	// 카테고리 선택 설정
	private void updateCategorySelection() {
		// A key that is not in the map becomes "etc", so an intent category "car" ends up checked
		// as etc.
		if(!categoryButtons.containsKey(category)) category = "etc";
		// Each button is set explicitly, checked only for the matching key, so exactly one stays
		// checked.
		for (Map.Entry<String, RadioButton> entry : categoryButtons.entrySet()) {
			String categoryKey = entry.getKey();
			RadioButton rb = entry.getValue();
			if (categoryKey.equals(category))
				rb.setChecked(true);
			else
				rb.setChecked(false);
		}
	}

	public void loadTalkContent() {
		// The request runs off the main thread, and the reply is applied in onPostExecute on the
		// main thread because it touches views.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String jsonString = null;
				try {
					// Asks for the user's own post in the currently selected category; at the end
					// of onCreate that is the intent's category or "etc".
					JSONObject params_json = new JSONObject();

					params_json.put("action", "market");
					params_json.put("actionType", "myTalk");
					params_json.put("userid", userId);
					params_json.put("category", category);

					String postParameter = params_json.toString();
					// The JSON is encrypted with the session key and passed through
					// AesEncryptor.encode, then sent as "v" with the user id as "t".
					String postParameterEnc = AesEncryptor.encode(new AesEncryptor(encryptKey).encrypt(postParameter));

					HttpConnection ht = new HttpConnection(context);
					ht.setUrl(serverUrl);
					ht.setUsePost(true);
					ht.addParam("v", postParameterEnc);
					ht.addParam("t", userId);
					ht.connect();

					jsonString = ht.getResponse();

				} catch (Exception e) {}
				return jsonString;
			}

			@Override
			protected void onPostExecute(String jsonString) {
				try {
					JSONObject json = new JSONObject(jsonString);
					// Only a "success" result replaces the category and text; otherwise the
					// current selection stays.
					if (json.getString("result").equals("success")) {
						category = json.getString("category");
						contentEdit.setText(json.getString("content"));
					}
				} catch (Exception e) {}
				// Runs whether or not the parse succeeds, so the buttons always match category and
				// an unknown server category falls back to "etc".
				updateCategorySelection();
			}

		}.execute(null, null, null);
	}

	/* 갤러리 호출 후 처리 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the gallery button uses; a cancelled pick keeps any earlier
		// imagePath.
		if (resultCode == RESULT_OK) {
			// 선택한 사진의 경로를 저장한다.
			if (requestCode == 1) {
				try {
					// Turns the picked content URI into a file path, which UploadThread later
					// opens with FileInputStream.
					imagePath = FilePathResolver.getPath(context, data.getData());
					attachLabel.setText("사진첨부: 첨부됨");
				} catch (Exception e) {}
			}
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("장터");

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_market_write);

		// 서비스 이용 상태
		if (ChatSocket.connectionState.equals("noe")) {
			// For "noe" the restriction message includes ChatSocket.restrictedUntil; "nok" reports
			// that the user is not logged in.
			Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + ChatSocket.restrictedUntil + "까지)", Toast.LENGTH_SHORT).show();
			finish();
		} else if (ChatSocket.connectionState.equals("nok")) {
			Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
			finish();
		}

		// 타이틀바
		titleBar = (LinearLayout) findViewById(R.id.titleBar);
		titleView = (TextView) findViewById(R.id.title);
		closeButton = (ImageView) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Session values are read once here; the key and id feed every request this screen makes.
		userInfo = UserSession.getInstance(context);
		encryptKey = userInfo.getCryptKey();
		userId = userInfo.getUserId();
		nickname = "[" + userInfo.getGender() + userInfo.getAge() + "세]" + userInfo.getNickname();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("전송중..");

		contentEdit = (EditText) findViewById(R.id.et_talk);
		attachLabel = (TextView) findViewById(R.id.tv_attach);
		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(nickname);
		if(userInfo.getGender().equals("남")) tv_name.setTextColor(Color.parseColor("#0052FE"));
		else tv_name.setTextColor(Color.parseColor("#FC1EFD"));


		// The keys are the values posted as category, so renaming one changes what the server
		// receives.
		categoryButtons = new HashMap<String, RadioButton>();
		categoryButtons.put("mobile", (RadioButton) findViewById(R.id.category_mobile_rb));
		categoryButtons.put("computer", (RadioButton) findViewById(R.id.category_computer_rb));
		categoryButtons.put("elecron", (RadioButton) findViewById(R.id.category_electron_rb));
		categoryButtons.put("luxury", (RadioButton) findViewById(R.id.category_luxury_rb));
		categoryButtons.put("fashion", (RadioButton) findViewById(R.id.category_fashion_rb));
		categoryButtons.put("coupon", (RadioButton) findViewById(R.id.category_coupon_rb));
		categoryButtons.put("living", (RadioButton) findViewById(R.id.category_living_rb));
		categoryButtons.put("beauty", (RadioButton) findViewById(R.id.category_beauty_rb));
		categoryButtons.put("book", (RadioButton) findViewById(R.id.category_book_rb));
		categoryButtons.put("game", (RadioButton) findViewById(R.id.category_game_rb));
		categoryButtons.put("etc", (RadioButton) findViewById(R.id.category_etc_rb));

		// 카테고리 버튼 각각에 리스너를 붙임
		for (Map.Entry<String, RadioButton> entry : categoryButtons.entrySet()) {
			final String categoryKey = entry.getKey();
			RadioButton rb = entry.getValue();
			// Each listener captures its own final key, sets category to it and re-syncs all
			// buttons.
			rb.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					category = categoryKey;
					updateCategorySelection();
				}
			});
		}

		// A caller may preselect a category through the "category" extra.
		Intent intent = getIntent();
		if (intent.hasExtra("category")) {
			category = intent.getStringExtra("category");
		}
		else {
			category = "etc";
		}
		updateCategorySelection();


		Button galleryButton = (Button) findViewById(R.id.bt_gallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent;
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Request code 1 ties this pick to the branch in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		Button sendButton = (Button) findViewById(R.id.bt_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Normalises category first, so the posted value is one of the map keys.
				updateCategorySelection();
				// Single quotes are doubled before the length check, so each counts twice: "it's"
				// becomes "it''s", five characters.
				String content = contentEdit.getText().toString().replace("'", "''");
				if (category == null || category.equals("")) {
					Toast.makeText(MarketWriteActivity.this, "카테고리를 선택해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}

				// 내용의 길이는 1~200 자로 제한한다.
				if (content.length() < 1 || content.length() > 200) {
					Toast.makeText(MarketWriteActivity.this, "내용의 길이는 1~200자 입니다.", Toast.LENGTH_SHORT).show();
					return;
				}

				// 부적합 내용 검사
				if (ChatSocket.messagePattern != null && ChatSocket.messagePattern.matcher(content).find()) {
					Toast.makeText(MarketWriteActivity.this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					// Content and nickname are URL-encoded inside the JSON, and the whole JSON is
					// then encrypted.
					String encoded_content = URLEncoder.encode(content, "UTF-8");
					String encoded_username = URLEncoder.encode(nickname, "UTF-8");

					JSONObject params_json = new JSONObject();

					params_json.put("action", "market");
					params_json.put("actionType", "write");
					params_json.put("userid", userId);
					params_json.put("nickname", encoded_username);
					params_json.put("category", category);
					params_json.put("content", encoded_content);
					params_json.put("latitude", AppConfig.latitude);
					params_json.put("longitude", AppConfig.longitude);

					String postParameter = params_json.toString();
					String postParameterEnc = AesEncryptor.encode(new AesEncryptor(encryptKey).encrypt(postParameter));

					// Both sending paths carry the encrypted payload in the URL query string, not
					// in a form body.
					String sendUrl = serverUrl + "?v=" + postParameterEnc + "&t=" + userId;

					if (imagePath != null) // 첨부할 이미지가 있을때는 '멀티파트' 전송을 이용한다.
						new UploadThread(sendUrl, imagePath).start();
					else
						new HttpPostThread(sendUrl, 0).start();

					// resultHandler dismisses this dialog when the thread reports back.
					progressDialog.show();

				} catch (UnsupportedEncodingException e) {} catch (Exception ex) {
					Toast.makeText(MarketWriteActivity.this, "게시물 등록 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new webChromeClient(context));
		webView.setWebViewClient(new webViewClient(context));
		// The notice page runs with JavaScript enabled and sees a CAndroid object under the name
		// "android".
		webView.addJavascriptInterface(new CAndroid(context), "android");
		webView.setHorizontalScrollBarEnabled(false);

		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);

		String loadUrl = AppConfig.chatUrl;
		loadUrl += "/webview/marketNotice.php";
		webView.loadUrl(loadUrl);

		// 나의 톡 로드
		loadTalkContent();
	}

	// 서버로 전달 결과를 핸들러를 사용해서 처리한다.
	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler() {
		// The handler is created as a field on the main thread, so handleMessage runs there and
		// may touch views even though the threads send from the background.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 업로드 결과 처리
				try {
					// msg.obj is the first response line; String.valueOf turns a missing object
					// into the text "null".
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					String resultCode = json.getString("result");
					// A "fail" result shows its "msg" and keeps the screen open.
					boolean failed = resultCode.equals("fail");
					Toast.makeText(MarketWriteActivity.this, failed ? json.optString("msg", resultCode) : resultCode , Toast.LENGTH_LONG).show();
					// A "point" value in the response overwrites ChatSocket.points.
					if (json.has("point")) ChatSocket.points = json.getInt("point");
					// Unless the post failed, the screen closes when "close" is absent or true. Only an
					// explicit false keeps it open so the user can edit and resend.
					if (!failed && (!json.has("close") || json.has("close") && json.getBoolean("close"))) {
						Intent intent = new Intent();
						// Hands the posted category back to the caller with RESULT_OK.
						intent.putExtra("category", category);
						setResult(RESULT_OK, intent);
						finish();
					}
				} catch (JSONException e) {
					Toast.makeText(MarketWriteActivity.this, "게시물 등록 중 오류가 발생하였습니다.", Toast.LENGTH_LONG).show();
				}
				// The dialog is dismissed after the result is handled, even when the JSON fails to
				// parse. A thread that throws or gets no line sends a null result, which fails to
				// parse.
				if (progressDialog.isShowing()) progressDialog.dismiss();
			}
		}
	};

	// *** 이미지 업로드 ***//

	// 멀티파트 업로드 처리하는 쓰레드
	public class UploadThread extends Thread {
		/**
		 * Full URL with the encrypted query string; the image goes in the request body.
		 */
		String url;
		String filePath;

		public UploadThread(String url, String filePath) {
			this.filePath = filePath;
			this.url = url;
		}

		@Override
		public void run() {
			try {
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				// The same boundary must appear in the Content-Type header and around the single
				// file part.
				String boundary = "*****";

				FileInputStream fileInputStream = new FileInputStream(filePath);
				URL connectUrl = new URL(url);

				// open connection
				HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				// write data
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// The file part is named "uploadedfile" and carries the local path as its
				// filename.
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filePath + "\"" + lineEnd);
				dos.writeBytes(lineEnd);

				// Chunks are at most 1024 bytes and sized by available(); the loop stops once read
				// returns 0 or less. A 2500-byte file goes as 1024, 1024 and 452 bytes, then
				// available() is 0 and the loop ends.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];

				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// close streams
				fileInputStream.close();
				dos.flush();

				// Reading the response sends the request and waits for the reply; only its first
				// line is forwarded.
				InputStream is = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = in.readLine();
				in.close();
				resultHandler.sendMessage(resultHandler.obtainMessage(0, line));
				dos.close();

			} catch (Exception e) {
				// Any exception still reports with what 0, so the handler runs and dismisses the
				// dialog.
				resultHandler.sendEmptyMessage(0);
			}
		}
	}

	//// 문자열 전송 ////

	// http 전송 처리하는 쓰레드
	public class HttpPostThread extends Thread {

		String url;
		/**
		 * Message code forwarded to resultHandler; the send handler passes 0.
		 */
		int what;

		HttpPostThread(String url, int what) {
			this.url = url;
			this.what = what;
		}

		@Override
		public void run() {
			try {
				HttpClient client = new DefaultHttpClient();
				// The POST has no body; all parameters travel in the URL.
				HttpPost post = new HttpPost(url);
				HttpResponse response = client.execute(post);
				BufferedReader bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = bufreader.readLine();
				bufreader.close();

				// A response with no body line sends a null result.
				if (line != null) resultHandler.sendMessage(resultHandler.obtainMessage(what, line));
				else resultHandler.sendEmptyMessage(what);

			} catch (Exception e) {
				// Failures also report, with no object, so the dialog is not left showing.
				resultHandler.sendEmptyMessage(what);
			}
		}
	}
}
