/*
 * Runs a one-to-one chat screen. Text the user types goes out through the shared ChatSocket with
 * lowercase prefixes such as "t:::", and incoming lines come back to the Handler, which splits
 * them on ":::" into a command and an argument and for most commands adds a ChatMessage row that
 * MessageAdapter draws. Side tasks run on worker threads that report back to the same Handler:
 * UploadThread sends photo bytes over a raw socket and reports progress, and PostThread sends
 * AES-encrypted JSON in the query string of the chat server URL and passes back the first line of
 * the reply. The volatile finished flag, changed by the lifecycle methods, decides whether a
 * keep-alive PingThread keeps looping.
 */
package kr.co.lanvivia.zultalks.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mocoplex.adlib.AdlibActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.FilePathResolver;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;
import kr.co.lanvivia.zultalks.data.ChatSocket;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ChatActivity extends AdlibActivity {

	
	private EditText inputField;
	private Button sendButton;
	private ListView messageList;
	/**
	 * The same list object is handed to MessageAdapter, so adding to it and then calling
	 * notifyDataSetChanged is what makes a row appear.
	 */
	ArrayList<ChatMessage> messages;
	MessageAdapter adapter;
	Context context = this;
	UserSession session;
	String userInfo;
	String targetInfo;
	String partyName;
	String cryptKey;
	/**
	 * Every server request is built as serverUrl + "?v=" + encrypted payload + "&t=" + userId.
	 */
	String serverUrl = AppConfig.chatUrl;
	String userId = "none";
	String targetId = "none";	
	/**
	 * Created empty in onCreate and never filled here, so each PostThread posts an empty form body
	 * and all request data travels in the URL.
	 */
	ArrayList<NameValuePair> postParams;
	int index = 0;
	ProgressDialog progressDialog;
	String phoneNumber;
	/**
	 * Set true in onResume and onDestroy and false in onPause. PingThread loops only while it is
	 * false, so pings are sent while the activity is paused.
	 */
	volatile boolean finished;
	/**
	 * Replaced on every onPause. An older PingThread sees it is no longer the current one and
	 * exits after its sleep.
	 */
	volatile PingThread pingThread;
	/**
	 * Becomes true once a call number has been obtained (handler code 2). onPause then sends an
	 * "unset" request and clears it.
	 */
	boolean phoneRequested = false;
	/**
	 * A "CRD" reply is acted on only while this is true, and the first one clears it, so each call
	 * request dials at most once.
	 */
	private boolean callRequested = false;
	/**
	 * Set when the partner's leave text arrives. On exit it triggers an automatic report carrying
	 * both logs.
	 */
	boolean partnerLeft;
	/**
	 * The raw texts sent by the user and received from the partner, one per line, without the
	 * labels shown in the list. Only the leave report uses them.
	 */
	String sentLog = "";
	String receivedLog = "";
	String myName;
	String partnerGender;
	String myGender;
	String localInfo;
	String mobile;
	
	private OnEditorActionListener editorListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Enter key reports IME_NULL, with a non-null key event. Filtering on
			// ACTION_UP sends once per press instead of on both down and up. Returning true
			// consumes every editor action.
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				final String message = v.getText().toString();
				if (message.length() > 0) {
					sendMessage("t:::"+message);
				}
			}
			return true;
		}
	};
	
	/**
	 * Joins the text of every row currently shown, including the labels and system notices, one
	 * per line. Used by save, report and the leave report.
	 */
	String buildChatLog(){
		String chatLog = "";
		for(int i=0; i<adapter.getCount(); i++){
			chatLog += adapter.getMessage(i).text+"\n";
		}
		return chatLog;
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// Splits on the separator, for example "TP:::hi" gives {"TP","hi"}. Text that
				// itself contains ":::" is cut there, so "T:::a:::b" shows only "a". Commands such
				// as "CQ" or "GIFT" need no argument.
				String cmd[] = ((String)msg.obj).split(":::");
				// Uppercase commands arrive through ChatSocket. "T" is shown as the user's own
				// line and "TP" as the partner's.
				if(cmd[0].equals("T")){
					messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "나: "+cmd[1], "", myGender));
					adapter.notifyDataSetChanged();
					
					try{
						sentLog += cmd[1]+"\n";
					}catch(Exception e){
						e.printStackTrace();
					}
					
					
				}else if(cmd[0].equals("TP")){
					
					// Only this exact text marks the partner as gone. It is shown as a CALL_TYPE
					// row, whose button opens ChargeDialog, and it is left out of receivedLog.
					if(cmd[1].equals("대화방을 나갔습니다.")){
						partnerLeft = true;
						messages.add(new ChatMessage(ChatMessage.CALL_TYPE, "상대방: "+cmd[1], "", partnerGender));
						adapter.notifyDataSetChanged();
					}else{
						messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "상대방: "+cmd[1], "", partnerGender));
						adapter.notifyDataSetChanged();
						
						try{
							receivedLog += cmd[1]+"\n";
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}else if(cmd[0].equals("FILE")){
					// cmd[1] is the uploaded file's remote name. It is kept as attachmentPath so
					// the row's button can open ChatPhotoActivity with it.
					messages.add(new ChatMessage(ChatMessage.FILE_TYPE, "상대방: 사진을 전송했습니다.", cmd[1], partnerGender));
					adapter.notifyDataSetChanged();
				}else if(cmd[0].equals("FILEME")){
					messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "나: 사진을 전송했습니다.", "", myGender));
					adapter.notifyDataSetChanged();
				}else if(cmd[0].equals("GIFTP")){
					messages.add(new ChatMessage(ChatMessage.GIFT_TYPE, "알림: 상대방이 선물을 전송했습니다.", "", "N"));
					adapter.notifyDataSetChanged();
				}else if(cmd[0].equals("GIFT")){
					messages.add(new ChatMessage(ChatMessage.GIFT_TYPE, "알림: 상대방에게 선물을 전송했습니다.", "", "N"));
					adapter.notifyDataSetChanged();
				}else if(cmd[0].equals("CQ")){
					messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "알림: 상대방에게 폰팅 전화를 겁니다.", "", "N"));
					adapter.notifyDataSetChanged();
				}else if(cmd[0].equals("CQP")){
					try {
						// The partner asked for a call. This side registers its own mobile number
						// with the server (action "050num", "set"). The reply comes back as
						// handler code 2, which sends "crd:::number" to the caller.
						String param = "{\"action\":\"050num\",\"actionType\":\"set\",\"mobile\":\""+URLEncoder.encode(mobile)+"\"}";
						AesEncryptor aes = new AesEncryptor(cryptKey);
						String postData = AesEncryptor.encode(aes.encrypt(param));
						// The JSON is AES-encrypted with the session key, then encoded by
						// AesEncryptor.encode before being placed in the query string.
						String url = serverUrl + "?v=" + postData + "&t=" + userId;
						
						PostThread thread = new PostThread(url,2);
						thread.start();
						messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "알림: 상대방이 폰팅 전화를 겁니다.", "", "N"));
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						//pass
					}
				}else if(cmd[0].equals("CRD") && callRequested){
					callRequested = false;
					String phoneNumber = cmd[1];
					
					// find() needs at least one digit anywhere in the string, so "x1" passes and
					// an empty or digit-free value shows the failure toast.
					Pattern pattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
					if(pattern.matcher(phoneNumber).find()){
						// ACTION_CALL dials immediately without a confirmation screen and needs
						// the CALL_PHONE permission.
						startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null)));	
					}else{
						Toast.makeText(ChatActivity.this, "상대방 시스템 문제로 폰팅 불가능합니다.", Toast.LENGTH_SHORT).show();
					}
					
					
					
				}
			}else if(msg.what == 1){
				String message = (String)msg.obj;
				Toast.makeText(ChatActivity.this, message, Toast.LENGTH_SHORT).show();
			}else if(msg.what == 2){
				// Code 2 carries the first reply line from PostThread. Only a "success" result
				// stores the number, forwards it to the partner and arms the "unset" request in
				// onPause.
				String jsonString = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(jsonString);
					if(json.getString("result").equals("success")){
						phoneNumber = json.getString("number");
						ChatActivity.this.sendMessage("crd:::"+phoneNumber);
						phoneRequested = true;
					}
				} catch (Exception e) {
					//pass
				}
			}else if(msg.what == 3){
				// Code 3 carries a percentage string from UploadThread. The dialog closes once it
				// reaches 100, for example after the last chunk of a 4096-byte file.
				int percentage = Integer.parseInt((String)msg.obj);
				progressDialog.setProgress(percentage);
				if(percentage >= 100 && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}
	};
	
	
	OnClickListener memoClickListener = new OnClickListener() {
		public void onClick(View v) {
			ChargeDialog.show(context, partyName, "Chat", session.getNickname(),userInfo,targetInfo);
		}
	};
	
	/**
	 * The filter is checked against the whole string, prefix included, so control commands such as
	 * "f:::" and "crq:::" pass through it too. A match shows a toast and sends nothing. After any
	 * successful send the input box is emptied.
	 */
	public void sendMessage(String txt){
		if(ChatSocket.messagePattern!=null && ChatSocket.messagePattern.matcher(txt).find()){
			Toast.makeText(ChatActivity.this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		ChatSocket.sendMessage(txt);
		inputBuffer.setLength(0);
		inputField.setText(inputBuffer);
	}

	/**
	 * Created in onCreate. sendMessage empties it and sets it as the field text, which clears the
	 * input box.
	 */
	private StringBuffer inputBuffer;

	
	/**
	 * Queries all external images with no sort order and returns the DATA column of the last row,
	 * or null if there are no rows. Used after a camera capture that was started without an output
	 * path.
	 */
	public String getLastImagePath() {
		final String[] imageColumns = { MediaStore.Images.Media.DATA };
		Cursor imageCursor = getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
			null, null, null);
		String fullPath = null;
		if (imageCursor != null) {
			if (imageCursor.moveToLast()) {
				fullPath = imageCursor.getString(0);
			}
		}
		imageCursor.close();
		return fullPath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			if (resultCode == RESULT_OK) {
				
				if (requestCode == 1) {
					String filePath = FilePathResolver.getPath(context, data.getData());
					new UploadThread(filePath).start();
				}else if(requestCode == 2){
					//camera
					new UploadThread(getLastImagePath()).start();
				}else if(requestCode == 3){
					String path = data.getStringExtra("path");
					new UploadThread(path).start();
				}
				progressDialog.setMessage("사진 전송중..");
				progressDialog.show();
			}
		}catch(Exception e){
			handler.obtainMessage(1,"사진전송실패").sendToTarget();
		}
	}
	
	class UploadThread extends Thread{
		/**
		 * Captured when the thread is constructed and used as the divisor for the progress
		 * percentage.
		 */
		float fileLength;
		String remoteName;
		String filePath;
		
		UploadThread(String filePath){
			File file = new File(filePath); 
			fileLength = file.length();
			// The remote name is userId + "_" + targetId + "_" + the local file name, so it tells
			// the receiver who sent the file to whom.
			remoteName = userId+"_"+targetId+"_"+file.getName();
			this.filePath = filePath;
		}
		
		public void run(){
			Socket socket = null;
			FileInputStream fis = null;
			try{
				// Protocol on port 8205: a writeUTF header (two length bytes, then the text)
				// followed by the raw file bytes. The end of the file is marked by closing the
				// stream.
				socket = new Socket(ChatSocket.fileServerHost, 8205);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeUTF("up:::"+remoteName);
				
				fis = new FileInputStream(new File(filePath));
				
				byte[] buffer = new byte[1024];
				int readCount;
				int total = 0;
				int percentage;
				while ((readCount=fis.read(buffer)) != -1) {
					os.write(buffer, 0, readCount);
					total += readCount;
					// One progress message per 1024-byte chunk. For example, 2048 of 4096 bytes
					// gives (2048/4096)*100 = 50.
					percentage = (int)(((float)total)/ fileLength * 100);
					handler.sendMessage(handler.obtainMessage(3, ""+percentage));
				}
				fis.close();
				os.close();
				is.close();
				socket.close();
				// The file name is announced over the chat socket only after every byte has been
				// written and the socket closed.
				ChatSocket.sendMessage("file:::"+remoteName);
			}catch(Exception e){
				handler.obtainMessage(1,"사진전송실패").sendToTarget();
				// Either stream may still be null if the failure came early. The nested catches
				// swallow that.
				try{ fis.close(); }catch(Exception e2){}
				try{ socket.close(); }catch(Exception e2){}
			}
		}
	}

	@Override
	public void onBackPressed() {
		
		LinearLayout popupAlert = (LinearLayout)View.inflate(ChatActivity.this, R.layout.popup_alert, null);
		TextView title = (TextView)popupAlert.findViewById(R.id.popup_title);
		TextView content = (TextView)popupAlert.findViewById(R.id.popup_content);
		title.setText("대화종료");
		content.setText("대화를 종료 하시겠습니까?");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(popupAlert);
		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(partnerLeft){
					try {
						// Local info plus the full chat log is URL-encoded before going into the
						// JSON, and the two raw logs are encoded the same way.
						String issue = URLEncoder.encode(localInfo+"\n "+buildChatLog(), "UTF-8");
						JSONObject json = new JSONObject();
						json.put("action", "report");
						json.put("actionType", "chat");
						json.put("userid", userId);
						json.put("targetid",targetId);
						json.put("msg", issue);
						json.put("sendLog", URLEncoder.encode(sentLog, "UTF-8"));
						json.put("receiveLog", URLEncoder.encode(receivedLog, "UTF-8"));
						
						String param = json.toString();
						AesEncryptor aes = new AesEncryptor(cryptKey);
						String postData = AesEncryptor.encode(aes.encrypt(param));
						String url = serverUrl + "?v=" + postData + "&t=" + userId;
						
						// Code 4 has no branch in the handler, so the server's reply is ignored.
						// finish() runs without waiting for this request.
						PostThread thread = new PostThread(url,4);
						thread.start();
					} catch (Exception e) {
						//pass
					}
				}
				sendMessage("f:::");
				ChatActivity.this.finish();
			}

		});
		
		builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		
		builder.create();
		builder.show();
		
		
		// The dialog view has a parent only after show() has attached it. That is why the padding
		// is removed after show().
		View parent = ((View)popupAlert.getParent());
	
		parent.setPadding(0,0,0,0);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("채팅");
		// requestWindowFeature must come before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_chat);
		session = UserSession.getInstance(context);
		cryptKey = session.getCryptKey();
		userId = session.getUserId();
		mobile = session.getMobile();
		
		Intent intent = getIntent();
		userInfo = intent.getStringExtra("userInfo");
		targetInfo = intent.getStringExtra("targetInfo");
		partyName = intent.getStringExtra("partyName");
		// The first "///"-separated field of targetInfo is the partner's id.
		targetId = targetInfo.split("///")[0];
		myName = intent.getStringExtra("name");
		localInfo = intent.getStringExtra("local");
		
		// Gender comes from the "(남" marker in a display name. For example, "abc(남)" gives M, and
		// any name without the marker gives F. The letter picks the text color in MessageAdapter.
		if(myName.indexOf("(남") != -1){
			myGender = "M";
		}else{
			myGender = "F";
		}
		
		if(partyName.indexOf("(남") != -1){
			partnerGender = "M";
		}else{
			partnerGender = "F";
		}
		
		postParams = new ArrayList<NameValuePair>();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		messageList = (ListView)findViewById(R.id.in);
		messageList.setDivider(null);
		
		messages = new ArrayList<ChatMessage>();
		
		adapter = new MessageAdapter(this,messages);
		messageList.setAdapter(adapter);
		
		
		inputField = (EditText)findViewById(R.id.edit_text_out);
		inputField.setOnEditorActionListener(editorListener);
		sendButton = (Button)findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView textView = (TextView)ChatActivity.this.findViewById(R.id.edit_text_out);
				String message = textView.getText().toString();
				
				if (message.length() > 0) {
					sendMessage("t:::"+message);
				}
				
			}
		});
		
		ImageButton menuButton = (ImageButton)findViewById(R.id.menu);
		menuButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				View layout = View.inflate(ChatActivity.this, R.layout.popup_chat, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
				builder.setView(layout);
				builder.create();
				final Dialog dialog = builder.show();
				
				View parent = ((View)layout.getParent());
			
				parent.setPadding(0,0,0,0);
				
				LinearLayout btnMemo = (LinearLayout)layout.findViewById(R.id.pop_memo);
				btnMemo.setOnClickListener(memoClickListener);
				
				
				LinearLayout btnGallery = (LinearLayout)layout.findViewById(R.id.pop_gallery);
				btnGallery.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dialog.dismiss();
						// Request code 1. onActivityResult resolves the picked URI to a file path
						// with FilePathResolver.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 1);				
					}
				});
				
				
				LinearLayout btnCamera = (LinearLayout)layout.findViewById(R.id.pop_camera);
				btnCamera.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dialog.dismiss();
						// Request code 2. No output path is given, so the photo is found
						// afterwards by getLastImagePath.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, 2);	
					}
				});
				
				
				LinearLayout btnCall = (LinearLayout)layout.findViewById(R.id.pop_call);
				btnCall.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dialog.dismiss();
						LinearLayout popupAlert = (LinearLayout)View.inflate(ChatActivity.this, R.layout.popup_alert, null);
						TextView title = (TextView)popupAlert.findViewById(R.id.popup_title);
						TextView content = (TextView)popupAlert.findViewById(R.id.popup_content);
						title.setText("폰팅");
						content.setText("-일회용 전화번호로 상대방에게 전화를 겁니다.\n-요금은 별도 청구되지 않고 쓰고계신 요금제에서 나갑니다.");
						Builder builder = new AlertDialog.Builder(ChatActivity.this);
						builder.setView(popupAlert);
						builder.setNeutralButton("통화", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// Starts the call flow: mark the request as pending, then ask the
								// partner with "crq:::" and wait for "CRD".
								callRequested = true;
								sendMessage("crq:::");
							}
						});
						
						builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// pass
							}
						});
						
						
						builder.create();
						builder.show();


						View parent = ((View)popupAlert.getParent());
					
						parent.setPadding(0,0,0,0);
					}
				});
				
				
				LinearLayout btnSave = (LinearLayout)layout.findViewById(R.id.pop_save);
				btnSave.setOnClickListener(new OnClickListener() {
					
					@SuppressLint("SimpleDateFormat")
					public void onClick(View v) {
						dialog.dismiss();
						// The file is named to the second, so two saves within the same second
						// write to the same file name.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
				        String timeStamp =format.format(new Date());
				        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ZulTalk";
				        File file = new File(filePath); 
				        if(!file.exists()){ 
				             file.mkdirs(); 
				        } 
				        file = new File(filePath, timeStamp+".txt"); 
				        FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							
							// Written as UTF-8 so the Korean text survives. If anything fails, the
							// close in the catch may find fos still null, which is swallowed.
							fos.write(buildChatLog().getBytes("UTF-8"));
							fos.close();
							Toast.makeText(ChatActivity.this, "대화내용이 sdcard/ZulTalk폴더에 저장 되었습니다.", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(ChatActivity.this, "대화내용 저장실패.", Toast.LENGTH_SHORT).show();
							try { fos.close(); } catch (Exception e2) {}
						}
					}
				});
				
				
				
				LinearLayout btnReport = (LinearLayout)layout.findViewById(R.id.pop_report);
				btnReport.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dialog.dismiss();
						LinearLayout popupAlert = (LinearLayout)View.inflate(ChatActivity.this, R.layout.popup_alert, null);
						TextView title = (TextView)popupAlert.findViewById(R.id.popup_title);
						TextView content = (TextView)popupAlert.findViewById(R.id.popup_content);
						title.setText("부적합 내용 신고");
						
						content.setText("상대방:"+partyName+"\n신고내용:대화전체\n\n*허위신고시 이용제한조치 됩니다.");
						Builder builder = new AlertDialog.Builder(ChatActivity.this);
						builder.setView(popupAlert);
						builder.setPositiveButton("신고", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								try {
									String issue = URLEncoder.encode(localInfo+"\n"+buildChatLog(), "UTF-8");
									// Built by hand, but the message is URL-encoded, so it cannot
									// contain a double quote that would break the JSON. The
									// category is fixed to "report6".
									String param = "{\"action\":\"report\",\"actionType\":\"chat\",\"userid\":\""+userId+"\",\"targetid\":\""+targetId+"\",\"msg\":\""+issue+"\",\"cate\":\"report6\"}";
									AesEncryptor aes = new AesEncryptor(cryptKey);
									String postData = AesEncryptor.encode(aes.encrypt(param));
									String url = serverUrl + "?v=" + postData + "&t=" + userId;
									
									PostThread thread = new PostThread(url,4);
									thread.start();
									Toast.makeText(ChatActivity.this, "신고 되었습니다.", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(ChatActivity.this, "신고 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// pass
							}
						});
						
						builder.create();
						builder.show();


						View parent = ((View)popupAlert.getParent());
					
						parent.setPadding(0,0,0,0);
					}
				});
				
			}
		});
		
		
		// From here on, ChatSocket delivers incoming lines to this activity's handler.
		ChatSocket.setHandler(handler);
		inputBuffer = new StringBuffer("");

		messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "상대방: "+partyName, "", partnerGender));
		messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "나: "+myName, "", myGender));
		// A notice row is added only when the session notice is not blank. Its button opens the
		// session's notice URL.
		if(!session.getNotice().trim().equals("")){
			messages.add(new ChatMessage(ChatMessage.NOTICE_TYPE, "알림: "+session.getNotice(), "", "N"));
		}
		messages.add(new ChatMessage(ChatMessage.NORMAL_TYPE, "알림: 오늘도 즐톡~ 하세요", "", "N"));
		adapter.notifyDataSetChanged();
		
		setAdlibKey("YOUR_ADLIB_KEY");
		setAdsContainer(R.id.eventtext);
		
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		
		
	}
	
	
	class MessageAdapter extends BaseAdapter {
		
		LayoutInflater inflater; 
		ArrayList<ChatMessage> items;
		
		public MessageAdapter(Context context, ArrayList<ChatMessage> items) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}
		
		public ChatMessage getMessage(int position) {
			return this.items.get(position);
		}
		
		public int getCount() {
			return this.items.size();
		}
	
		public Object getItem(int position) {
			return getMessage(position);
		}
	
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The view type is ChatMessage.type (0 to 4), so it must stay below getViewTypeCount(). A
		 * recycled convertView therefore always has the layout for its row's type, and the lookups
		 * by id below succeed.
		 */
		public int getItemViewType(int position) {
			return this.items.get(position).type;
		}

		public int getViewTypeCount() {
			return 5;
		}


		@SuppressLint("CutPasteId")
		public View getView(final int position, View convertView, ViewGroup parent) {

			View itemView = convertView;

			if (itemView == null) {

				int layout = 0;

				// Inflated only when nothing is recycled. The layout is chosen from the type
				// constant, and CALL_TYPE reuses the talk text id plus a button.
				switch (this.items.get(position).type) {
					case ChatMessage.NORMAL_TYPE:
						layout = R.layout.item_chat_text;
						break;
					case ChatMessage.NOTICE_TYPE:
						layout = R.layout.item_chat_notice;
						break;
					case ChatMessage.FILE_TYPE:
						layout = R.layout.item_chat_file;
						break;
					case ChatMessage.GIFT_TYPE:
						layout = R.layout.item_chat_gift;
						break;
					case ChatMessage.CALL_TYPE:
						layout = R.layout.item_chat_send;
						break;
				}

				itemView = this.inflater.inflate(layout, parent, false);
			}

			switch (this.items.get(position).type) {

				case ChatMessage.NORMAL_TYPE:
						
						TextView text = (TextView) itemView.findViewById(R.id.talklayout);
						// Senders map to colors: "M" is blue, "F" is pink, and anything else
						// (system rows use "N") is orange. The same rule repeats in every case
						// below.
						if(items.get(position).senderGender.equals("M")){
							text.setTextColor(Color.parseColor("#0052FE"));
						}else if(items.get(position).senderGender.equals("F")){
							text.setTextColor(Color.parseColor("#FC1EFD"));
						}else{
							text.setTextColor(Color.parseColor("#FF4900"));
						}
						
						text.setText(this.items.get(position).text);
						break;
					
					
					
				case ChatMessage.NOTICE_TYPE:
					
					text = (TextView) itemView.findViewById(R.id.noticeMsg);
					
					if(items.get(position).senderGender.equals("M")){
						text.setTextColor(Color.parseColor("#0052FE"));
					}else if(items.get(position).senderGender.equals("F")){
						text.setTextColor(Color.parseColor("#FC1EFD"));
					}else{
						text.setTextColor(Color.parseColor("#FF4900"));
					}
					
					text.setText(this.items.get(position).text);
					
					Button noticeLink = (Button) itemView.findViewById(R.id.noticeLink);
					
					// The listener is set again each time the row is bound, so a recycled view
					// never keeps a stale target.
					noticeLink.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(session.getNoticeUrl()));
							startActivity(intent);
						}
					});
					break;

				case ChatMessage.FILE_TYPE:
					text = (TextView) itemView.findViewById(R.id.filedown);
					if(items.get(position).senderGender.equals("M")){
						text.setTextColor(Color.parseColor("#0052FE"));
					}else if(items.get(position).senderGender.equals("F")){
						text.setTextColor(Color.parseColor("#FC1EFD"));
					}else{
						text.setTextColor(Color.parseColor("#FF4900"));
					}
					text.setText(this.items.get(position).text);
					
					Button fileView = (Button)itemView.findViewById(R.id.fileview);
					fileView.setOnClickListener(new OnClickListener() {
					
						public void onClick(View v) {
							
							Intent intent = new Intent(ChatActivity.this,ChatPhotoActivity.class);
							// position is final and captured here, so the button opens the file of
							// the row it was bound with.
							intent.putExtra("filename", items.get(position).attachmentPath);
							startActivity(intent);
						}
					});
					
					break;
				case ChatMessage.GIFT_TYPE:
					text = (TextView) itemView.findViewById(R.id.gift_text);
					
					if(items.get(position).senderGender.equals("M")){
						text.setTextColor(Color.parseColor("#0052FE"));
					}else if(items.get(position).senderGender.equals("F")){
						text.setTextColor(Color.parseColor("#FC1EFD"));
					}else{
						text.setTextColor(Color.parseColor("#FF4900"));
					}
					
					text.setText(this.items.get(position).text);
					
					Button giftButton = (Button) itemView.findViewById(R.id.gift_button);
					
					giftButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(ChatActivity.this,MoreActivity.class);
							intent.putExtra("action", "gift");
							startActivity(intent);
						}
					});
					break;
				case ChatMessage.CALL_TYPE:
					text = (TextView) itemView.findViewById(R.id.talklayout);
					if(items.get(position).senderGender.equals("M")){
						text.setTextColor(Color.parseColor("#0052FE"));
					}else if(items.get(position).senderGender.equals("F")){
						text.setTextColor(Color.parseColor("#FC1EFD"));
					}else{
						text.setTextColor(Color.parseColor("#FF4900"));
					}
					text.setText(this.items.get(position).text);
					
					Button callButton = (Button)itemView.findViewById(R.id.sendChatting);
					callButton.setOnClickListener(memoClickListener);
					break;
				
			}
			
			return itemView;
		}
		
	}
	
	
	class ChatMessage {
		
		/**
		 * These values are both the adapter's view types and its layout selectors. A new type
		 * needs a case in getView and a higher getViewTypeCount.
		 */
		public static final int NORMAL_TYPE = 0;
		public static final int FILE_TYPE = 1;
		public static final int GIFT_TYPE = 2;
		public static final int NOTICE_TYPE = 3;
		public static final int CALL_TYPE = 4;
		
		int type;
		String text;
		String senderGender;
		/**
		 * Empty for every row except FILE_TYPE, where it holds the remote file name.
		 */
		String attachmentPath;
		
		ChatMessage(int type, String text,String path,String senderGender){
			this.type = type;
			this.text = text;
			this.attachmentPath = path;
			this.senderGender = senderGender;
		}
		
	}


	@Override
	protected void onDestroy() {
		finished = true;
		// The flag is true while this screen is resumed and false once it is destroyed.
		GCMRedirector.openMessageList = false;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		
		super.onPause();
		if(progressDialog.isShowing())progressDialog.dismiss();
		// Clearing finished before starting the new thread lets its loop run. It keeps pinging
		// until onResume or onDestroy sets finished again.
		finished = false;
		pingThread = new PingThread();
		pingThread.start();
		
		if(phoneRequested){
			try {
				// Releases the number registered for a call, using the number the server returned
				// in handler code 2.
				String param = "{\"action\":\"050num\",\"actionType\":\"unset\",\"mobile\":\""+phoneNumber+"\"}";
				AesEncryptor aes = new AesEncryptor(cryptKey);
				String postData = AesEncryptor.encode(aes.encrypt(param));
				String url = serverUrl + "?v=" + postData + "&t=" + userId;
				
				PostThread thread = new PostThread(url,4);
				thread.start();
				phoneRequested = false;
			} catch (Exception e) {
				//pass
			}
		}
		
	}

	@Override
	protected void onResume() {
		// Stops any running PingThread, but only at its next loop check, which can be up to one
		// sleep later.
		finished = true;
		GCMRedirector.openMessageList = true;
		super.onResume();
	}
	
	class PingThread extends Thread{
		public void run(){
			// Both conditions are read each pass. Either returning to the foreground or a newer
			// PingThread replacing this one ends the loop.
			while(!finished && pingThread == this){
				ChatSocket.sendMessage("ping:::");
				try {
					// 240000 ms is four minutes between pings. An interrupt just ends the sleep
					// early and the loop re-checks its conditions.
					Thread.sleep(240000);
				} catch (InterruptedException e) {
					//pass
				}
			}
		}
	}
	
	public class PostThread extends Thread {
		String url;
		int messageWhat;
		
		PostThread(String url,int messageWhat) {
			this.url = url;
			this.messageWhat = messageWhat;
		}

		
		/**
		 * Executes the POST and reads only the first line of the body. A non-null line is
		 * forwarded to the handler with the what code given to the constructor. Any exception is
		 * swallowed, and the client's connection manager is always shut down in finally.
		 */
		public void run() {

			HttpClient postClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(this.url);
				httpPost.setEntity(new UrlEncodedFormEntity(postParams));

				HttpResponse httpResponse = postClient.execute(httpPost);

				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String response = reader.readLine();
				reader.close();

				if (response != null) {
					handler.sendMessage(handler.obtainMessage(messageWhat, response));
				}
			} catch (Exception e) {
				//pass
			} finally {
				postClient.getConnectionManager().shutdown();
			}
		}
	}

}
