/*
 * Shows a one-to-one message thread with a single target user, whose details arrive as a
 * "///"-separated intent extra. While the activity is resumed, a Handler polls every 3 seconds.
 * Each poll asks ChatManager to receive messages, reads the local chat table for rows involving
 * the target, rebuilds the shared ChatMessage list with date headers when it is out of date, and
 * marks the thread read. Sending text, photos picked from the gallery or camera, deleting,
 * blocking, reporting and friend changes go through ChatManager and FriendManager. MessageAdapter
 * draws the list in five row types and shows profile photos according to permissions fetched by
 * ProfileFetchTask.
 */
package kr.co.lanvivia.zultalks.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.image.DefaultImageHolder;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.DateFormatter;
import kr.co.lanvivia.zultalks.common.util.FilePathResolver;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.data.FriendManager;
import kr.co.lanvivia.zultalks.data.MemoDbHelper;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;
import kr.co.lanvivia.zultalks.profile.task.ProfileFetchTask;

/**
 * 쪽지화면관리
 * 1) Delete btn :쪽지삭제
 * 2) Edit Text Field: Text 입력자리
 * 3) Send btn : 쪽지 보내기
 */
public class MessageActivity extends Activity {

	// 대화상대 관련정보
	String authToken = "";
	/**
	 * Filled from UserSession in onCreate; myId is compared with each row's userid to tell sent
	 * rows from received ones.
	 */
	String myId = "";
	String myName = "";
	String myGender = "";
	int myAge = 0;
	/**
	 * Built in onCreate as id///name///gender///age and passed to ChatManager as the sender's
	 * info.
	 */
	String myInfo = "";
	
	/**
	 * Parsed from the first field of targetInfo; it keys the chat table query, the FriendManager
	 * lookups, markRead, deleteChat and the profile image URL.
	 */
	int targetId = 0;
	String targetName = "";
	String targetGender = "";
	String targetAge = "";
	String targetRegion = "";
	/**
	 * Raw intent extra whose first five "///" fields are id, name, gender, age and region; it is
	 * passed unchanged to ChatManager.
	 */
	String targetInfo = "";
	
	/**
	 * Being a friend wins over being blocked when both hold, and neither state clears the label;
	 * called again after each menu action that can change either state.
	 */
	private void refreshFriendLabel() {
		
		TextView targetFriend = (TextView) findViewById(R.id.friend);
		if (FriendManager.isFriend(Integer.toString(targetId))) {
			targetFriend.setText("♥친구");
		} else if (FriendManager.isBlocked(Integer.toString(targetId))) {
			targetFriend.setText("※차단");
		} else {
			targetFriend.setText("");
		}
		
	}
	
	/**
	 * Set to the activity at construction, so the session below is fetched before onCreate runs.
	 */
	private Context context = this;
	private UserSession session = UserSession.getInstance(context);
	ListView chatList;
	/**
	 * Shared with the adapter by reference: the poll handler clears and refills this same list and
	 * then notifies the adapter.
	 */
	ArrayList<ChatMessage> messages;
	MessageAdapter adapter;
	
	Button sendButton;
	Button deleteButton;	
	EditText inputText;
	ImageButton menuButton;
	/**
	 * Holds the menu dialog most recently shown, so each menu item's click handler can dismiss it.
	 */
	AlertDialog menuDialog;
	/**
	 * These request codes let onActivityResult tell gallery picks from camera captures.
	 */
	private final int galleryRequestCode = 1;
	private final int cameraRequestCode = 2;
	
	private MemoDbHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Idx of the last row read in the latest rebuild; it stays 0 when the thread has no rows,
	 * which selects the markRead call with true.
	 */
	int lastIdx = 0;
	/**
	 * First ten characters of the regDate of the row that added the latest date header; a later
	 * row whose prefix differs gets a new header.
	 */
	String lastDate = "";
	/**
	 * Number of header entries in messages, so after a rebuild messages.size() equals the row
	 * count plus this value; the handler uses that sum to detect new rows.
	 */
	int dateHeaderCount = 0;
	/**
	 * Own rows whose regDate starts with "0" in the last rebuild; while this is nonzero, every
	 * poll rebuilds, so the sending label is replaced once the row gets a real date.
	 */
	int pendingCount = 0;

	// 수신된 쪽지 처리 핸들러
	@SuppressLint("HandlerLeak")
	Handler pollHandler = new Handler() {
		
		// Only what == 0 is handled; each run re-posts itself after 3 seconds, so a single queued
		// message keeps polling until onPause removes it.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				
				ChatManager cm = new ChatManager(context, authToken);
				cm.receiveMessages(myId);
				
				// Rows where the target is on either side, oldest first; ordering by idx leaves
				// lastIdx at the highest idx after the loop.
				String sql = "select * from chat where userid='" +
						      targetId + "' or targetid='" +
						      targetId + "' order by idx asc";
				Cursor cursor = database.rawQuery(sql, null);
				int messageCount = messages.size();
				int rowCount = cursor.getCount();
				
				// Example: 4 rows over 2 days give 4 + 2 = 6 entries; a fifth row makes 6 != 5 + 2
				// and forces a rebuild.
				if ( messageCount != rowCount + dateHeaderCount || pendingCount != 0 ) {
					
					cursor.moveToFirst();
					messages.clear();
					dateHeaderCount = 0;
					pendingCount = 0;
					
					for (int i = 0; i < rowCount; i++) {
						
						lastIdx = cursor.getInt(cursor.getColumnIndex("idx"));
						String userId = cursor.getString(cursor.getColumnIndex("userid"));
						String message = cursor.getString(cursor.getColumnIndex("msg"));
						String messageType = cursor.getString(cursor.getColumnIndex("msgType"));
						String regDateOri = cursor.getString(cursor.getColumnIndex("regDate"));
						// Holds a fixed fallback date when regDateOri is shorter than ten
						// characters or null, so the header comparison still has a value.
						String regDateComp = "2013-12-01";
						try {
							regDateComp = regDateOri.substring(0, 10);
						} catch (Exception e) {
						}
						
						DateFormatter dateFormat = new DateFormatter(regDateOri);
						// Adds a header for the first row and for each later row whose date prefix
						// changes, except rows whose regDate starts with "0"; those stay under the
						// previous header.
						if (i == 0 || (!lastDate.equals(regDateComp) && !regDateOri.substring(0, 1).equals("0"))) {
							String headerDate = dateFormat.getDateText();
							try {
								lastDate = regDateOri.substring(0, 10);
							} catch (Exception e) {
								lastDate = "2013-12-01";
							}
							messages.add(new ChatMessage(MessageAdapter.Header, "", "", headerDate)); 
							dateHeaderCount++;
						}
						// Time text for the row; for own rows it is replaced by the sending label
						// below when the date starts with "0".
						String regDate = dateFormat.getTimeText();
						
						// 메시지 추가
						if (userId.equals(myId)) {
							
							// A regDate starting with "0" shows the sending label instead of a
							// time and counts toward pendingCount.
							if (regDateOri.substring(0, 1).equals("0")) {
								regDate = "전송중..";
								pendingCount++;
							}
							
							// Photo rows keep the stored msg as content; the adapter turns it into
							// an image URL.
							if (messageType.equals("photo")) {
								messages.add(new ChatMessage(ChatMessage.SendPhoto, myGender, message, regDate));
							} else {
								messages.add(new ChatMessage(ChatMessage.SendMessage, myGender, message, regDate));
							}
							
						} else {
							if (messageType.equals("photo")) {
								messages.add(new ChatMessage(ChatMessage.ReceivePhoto, targetGender, message, regDate));
							} else {
								messages.add(new ChatMessage(ChatMessage.ReceiveMessage, targetGender, message, regDate));
							}
							
						}
						cursor.moveToNext();
					}
					
					// 화면에 리스트 변경 알림
					adapter.notifyDataSetChanged();
					// Scrolls to the bottom only when the list size changed, so a rebuild caused
					// only by pending rows does not move the user's position.
					if (messageCount != messages.size()) { chatList.setSelection(messages.size()); }
					
					// Runs only after a rebuild; the boolean is true only when lastIdx stayed 0,
					// that is, when no rows were read.
					ChatManager cm2 = new ChatManager(context, authToken);
					if (lastIdx == 0) {
						cm2.markRead("" + targetId, true);
					} else {
						cm2.markRead("" + targetId, false);	
					}
					
				}
				// Closed whether or not a rebuild happened.
				cursor.close();
				
				pollHandler.sendEmptyMessageDelayed(0, 3000);	// 3초 주기
			}
		}
		
	};
	
	/**
	 * Clears the input and sends through ChatManager. It then replaces the queued poll with one
	 * 500 ms away, so the new row appears sooner than the regular 3 seconds. Removing first keeps
	 * a single poll chain alive.
	 */
	public void sendText(String message) {
		
		// 입력창 초기화
		inputText.setText("");
		
		// 전송 실행
		ChatManager cm = new ChatManager(context, authToken);
		cm.setSelfInfo(myInfo);
		cm.setTargetInfo(targetInfo);
		cm.setMessage("text", message);
		cm.sendText();
		
		pollHandler.removeMessages(0);
		pollHandler.sendEmptyMessageDelayed(0, 500);
		
	}
	
	/**
	 * Returns the DATA path of the newest row (highest id) of the external image store, or null
	 * when there are no rows.
	 */
	public String getLatestImagePath() {
		
		String path = null;
		
		String[] projection = {MediaStore.Images.Media.DATA};
		
		// Sorted ascending by _ID, so moveToLast lands on the highest id; the camera capture is
		// started without an output URI and is found this way.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
		
		if(cursor != null){
		  if(cursor.moveToLast()){
		    path = cursor.getString(0);
		  }
		}
		
		// Reached with a null cursor when the query returns none; onActivityResult toasts the
		// resulting exception.
		cursor.close();
		
		return path;
	}
	
	/**
	 * Uses the local file path both as message content and as the upload path; unlike sendText, it
	 * leaves the poll schedule alone.
	 */
	public void sendPhoto(String photoPath) {
		
		ChatManager cm = new ChatManager(context, authToken);
		cm.setSelfInfo(myInfo);
		cm.setTargetInfo(targetInfo);
		cm.setMessage("photo", photoPath);
		cm.setPhotoPath(photoPath);
		cm.sendPhoto();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Cancelled picks or captures send nothing; failures while resolving the path or sending
		// are told with a toast.
		if (resultCode == RESULT_OK) {
			String imgPath = "";
			
			// Gallery results carry a content URI that FilePathResolver turns into a file path; a
			// null result intent throws and ends in the catch.
			if(requestCode == galleryRequestCode) {
				try {
					Uri uri = data.getData();
					imgPath = FilePathResolver.getPath(context, uri);
					sendPhoto(imgPath);
				} catch (Exception e) { Toast.makeText(context, "사진 전송 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show(); }
			} else if (requestCode == cameraRequestCode) {
				try {
					// Camera results are found by taking the newest media store image, not by
					// reading the returned intent.
					imgPath = getLatestImagePath();
					sendPhoto(imgPath);
				} catch (Exception e) { Toast.makeText(context, "사진 전송 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show(); }
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_message);
		
		// targetInfo를 받아맨다.
		targetInfo = getIntent().getStringExtra("targetInfo");
		// The extra must be present and hold at least five fields, or the split or the indexing
		// below throws.
		String[] temp = targetInfo.split("///");
	    
		// sendInfo 만들기
		authToken = session.getCryptKey();
		myId = session.getUserId();
		myName = session.getNickname();
		myGender = session.getGender();
		myAge = session.getAge();
		myInfo = myId + "///" + myName + "///" + myGender + "///" + myAge;
		
		// DB 핸들 초기화
		dbHelper = new MemoDbHelper(context);
		// Kept open for the activity's lifetime and closed in onDestroy.
		database = dbHelper.getWritableDatabase();
		
		// The first field must be numeric, or parseInt throws.
		targetId = Integer.parseInt(temp[0]);
		targetName = temp[1];
		targetGender = temp[2];
		targetAge = temp[3];
		targetRegion = temp[4];
		
		TextView title = (TextView) findViewById(R.id.title);
		// Any gender other than "M" gets the female label.
		if (targetGender.equals("M")) {
			title.setText(targetName + " 남" + targetAge + "세 " + targetRegion);
		} else {
			title.setText(targetName + " 여" + targetAge + "세 " + targetRegion);
		}
		refreshFriendLabel();
		
		deleteButton = (Button) findViewById(R.id.delete);
		// Asks for confirmation in a custom popup. On confirm, it deletes the thread through
		// ChatManager, queues a quick poll and finishes the activity.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater inflater1 = (LayoutInflater)MessageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				LinearLayout alertView = (LinearLayout) inflater1.inflate(R.layout.popup_alert, null, false);
				
				// 레이아웃 정의,구성
				TextView alertTitle = (TextView) alertView.findViewById(R.id.popup_title);
				TextView alertContent = (TextView) alertView.findViewById(R.id.popup_content);
				
				alertTitle.setText("삭제");
				alertContent.setText("쪽지를 삭제하시겠습니까?\n쪽지를 삭제하면 상대방에게도 삭제됩니다.");
				
				// 다이얼로그 정의
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setView(alertView);
				
				ad.setNeutralButton("확인", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					
					ChatManager cm = new ChatManager(context, authToken);
					cm.deleteChat(myId, "" + targetId);
					
					pollHandler.removeMessages(0);
					pollHandler.sendEmptyMessageDelayed(0, 500);
					
					finish();
					
				}});
		
				ad.setNegativeButton("취소", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });
				
				ad.create();
				ad.show();
				
				// Neutral, Positive 버튼과 메시지 사이의 간격을 없앤다.
				((View) alertView.getParent()).setPadding(0, 0, 0, 0);
				
			}
		});
		
		
		
		chatList = (ListView) findViewById(R.id.chattingList);
		messages = new ArrayList<ChatMessage>();
		
		// The list starts empty; the first fill comes from the poll started in onResume.
		adapter = new MessageAdapter(this, messages);
		chatList.setAdapter(adapter);
		
		
		menuButton = (ImageButton) findViewById(R.id.menu);
		// Each tap inflates a new menu dialog, and the block and friend entries read FriendManager
		// at that moment to choose their label and action.
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LayoutInflater inflater1 = (LayoutInflater)MessageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				View alertView = inflater1.inflate(R.layout.popup_message, null, false);
				
				// 다이얼로그 정의
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setView(alertView);
				
				ad.create();
				menuDialog = ad.show();
				
				// Neutral, Positive 버튼과 메시지 사이의 간격을 없앤다.
				((View) alertView.getParent()).setPadding(0, 0, 0, 0);
				
				// 버튼의 작동을 구현한다.
				LinearLayout menuGallery = (LinearLayout) alertView.findViewById(R.id.pop_gallery);
				menuGallery.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK);
					    intent.setType("image/*");
					    startActivityForResult(intent, galleryRequestCode);
					}
				});
				
				LinearLayout menuCamera = (LinearLayout) alertView.findViewById(R.id.pop_camera);
				menuCamera.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, cameraRequestCode);
					}
				});
				
				LinearLayout menuBlock = (LinearLayout) alertView.findViewById(R.id.pop_block);
				if (FriendManager.isBlocked(Integer.toString(targetId))) {
					
					// Relies on the pop_block layout having its two text views as children 1 and
					// 2.
					TextView menuBlockText1 = (TextView) menuBlock.getChildAt(1);
					menuBlockText1.setText("차단해제");
					TextView menuBlockText2 = (TextView) menuBlock.getChildAt(2);
					menuBlockText2.setText("이 회원을 차단 해제합니다.");
					
					menuBlock.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							menuDialog.dismiss();
							// The returned text is shown only when it is non-empty.
							String remoteMessage = FriendManager.unblockUser(context, Integer.toString(targetId));
							if (remoteMessage.length() > 0) { Toast.makeText(context, remoteMessage, Toast.LENGTH_SHORT).show(); }				
							refreshFriendLabel();
						}
						
					});
					
				} else {
					
					TextView menuBlockText1 = (TextView) menuBlock.getChildAt(1);
					menuBlockText1.setText("차단하기");
					TextView menuBlockText2 = (TextView) menuBlock.getChildAt(2);
					menuBlockText2.setText("이 회원을 차단합니다.\n어플 삭제시에 해제됩니다.");					
					
					menuBlock.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							menuDialog.dismiss();
							String remoteMessage = FriendManager.blockUser(context, Integer.toString(targetId));
							if (remoteMessage.length() > 0) { Toast.makeText(context, remoteMessage, Toast.LENGTH_SHORT).show(); }					
							refreshFriendLabel();
						}
						
					});
					
				}
				
				LinearLayout menuReport = (LinearLayout) alertView.findViewById(R.id.pop_report);
				menuReport.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						
						// Sends a report carrying both parties' info strings.
						ChatManager cm = new ChatManager(context, authToken);
						cm.setSelfInfo(myInfo);
						cm.setTargetInfo(targetInfo);
						cm.reportChat();
						
					}
				});

				
				LinearLayout menuFriend = (LinearLayout) alertView.findViewById(R.id.pop_friend);
				if (FriendManager.isFriend(Integer.toString(targetId))) {
					
					TextView menuFriendText1 = (TextView) menuFriend.getChildAt(1);
					menuFriendText1.setText("친구삭제");
					TextView menuFriendText2 = (TextView) menuFriend.getChildAt(2);
					menuFriendText2.setText("이 회원을 친구에서 삭제합니다.");
					
					menuFriend.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							menuDialog.dismiss();
							String remoteMessage = FriendManager.removeFriend(context, Integer.toString(targetId));
							if (remoteMessage.length() > 0) { Toast.makeText(context, remoteMessage, Toast.LENGTH_SHORT).show(); }				
							refreshFriendLabel();
						}
						
					});
					
				} else {
					
					TextView menuFriendText1 = (TextView) menuFriend.getChildAt(1);
					menuFriendText1.setText("친구등록");
					TextView menuFriendText2 = (TextView) menuFriend.getChildAt(2);
					menuFriendText2.setText("이 회원을 친구로 등록합니다.\n친구 쪽지는 삭제되지 않습니다.");					
					
					menuFriend.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							menuDialog.dismiss();
							String remoteMessage = FriendManager.addFriend(context, Integer.toString(targetId));
							if (remoteMessage.length() > 0) { Toast.makeText(context, remoteMessage, Toast.LENGTH_SHORT).show(); }					
							refreshFriendLabel();
						}
						
					});
					
				}
				
			}
		});
		
		
		inputText = (EditText) findViewById(R.id.edit_text_out);
		inputText.setFocusableInTouchMode(true);
		inputText.requestFocus();
		// sendButton is assigned below, but this listener runs only after onCreate has finished.
		// Returning false lets the EditText also handle the key.
		inputText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendButton.performClick();
				}
				return false;
			}
		});
		
		sendButton = (Button) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		
				// 접속 상태가 OK가 아니면 전송을 중지한다.
				if (ChatSocket.connectionState.equals("ok")) {
				
					// Empty input and input over 500 characters are refused with a toast; exactly
					// 500 characters passes.
					if (inputText.getText().toString().equals("")) {
						Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
						return;
					} else if (inputText.getText().toString().length() > 500) {
						Toast.makeText(context, "쪽지는 500자 이내로 쓸 수 있습니다.", Toast.LENGTH_SHORT).show();
						return;	
					}
				    
					String messageStr = inputText.getText().toString();
					sendText(messageStr);
				    
				} else if (ChatSocket.connectionState.equals("noe")) {
					// For "noe" the toast includes ChatSocket.restrictedUntil; any state other
					// than ok, noe and nok does nothing.
					Toast.makeText(context, "일시적으로 이용이 제한되었습니다.("+ChatSocket.restrictedUntil+"까지)", Toast.LENGTH_SHORT).show();
				} else if (ChatSocket.connectionState.equals("nok")) {
					Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		
		// 회원정보 표시권한 가져오기(사진)
		ProfileFetchTask profileFetchTask = new ProfileFetchTask(context, Integer.toString(targetId), new ResultCallback<ProfileFetchTask>() {

			// On success, hands both photo permissions and the auth info to the adapter and
			// redraws. Otherwise the adapter keeps its "N" defaults, so received rows show the
			// gender avatar.
			@Override
			public void onResult(ProfileFetchTask result) {
				if (result.isSuccess()) {

					adapter.setMyPhotoPermission(result.getMyPhotoPermission());
					adapter.setTargetPhotoPermission(result.getTargetPhotoPermission());
					adapter.setAuthInfo(result.getAuthInfo());
		        	adapter.notifyDataSetChanged();
		        	
				}
			}
			
		});
		
		profileFetchTask.execute();
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops polling and resets the session's chat target to 0; onResume undoes both.
		pollHandler.removeMessages(0);
		session.setChatTargetId(0);
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Polls at once and records targetId as the session's chat target.
		pollHandler.sendEmptyMessage(0);
		session.setChatTargetId(targetId);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database before its helper.
		database.close();
		dbHelper.close();
	}
	
	/**
	 * Uses one layout per row type. getViewTypeCount returns 5 to match type values 0 to 4, so
	 * ListView hands getView only a recycled view of the same type, and getView need not
	 * re-inflate it.
	 */
	class MessageAdapter extends BaseAdapter {
		
		// 상수 정의
		private static final int Header = 0;
		private static final int SendMessage = 1;
		private static final int ReceiveMessage = 2;
		private static final int SendPhoto = 3;
		private static final int ReceivePhoto = 4;
		
		/**
		 * The same list object as the activity's messages field.
		 */
		private ArrayList<ChatMessage> items;
		
		LayoutInflater inflater;
		
		/**
		 * "Y" enables the matching photo; both stay "N" until ProfileFetchTask succeeds.
		 */
		private String myPhotoPermission = "N";
		private String targetPhotoPermission = "N";
		private String authInfo = "";
		
		// 생성자 초기화
		public MessageAdapter(Context context, ArrayList<ChatMessage> messages) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        items = messages;
	        DefaultImageHolder.INSTANCE.setImage(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.empty));
	        
	        // Field initializers run before this body, so this reassigns imageLoader; the loader
	        // is configured only if no earlier screen did so.
	        imageLoader = ImageLoader.getInstance();
	        if (!imageLoader.isInited()) ActivityHelper.initImageLoader(context);
	        
		}
		
		public ChatMessage getMessage(int position) {
			return items.get(position);
		}
		
		public void setMyPhotoPermission(String permission) {
			myPhotoPermission = permission;
		}
		
		public void setTargetPhotoPermission(String permission) {
			targetPhotoPermission = permission;
		}
		
		public void setAuthInfo(String info) {
			authInfo = info;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			
			return getMessage(position);
			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 5;
		}
		
		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}
		
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Shows the empty drawable while loading, for empty URIs and on failure, caches in memory
		 * and on disk, subsamples by powers of two and applies EXIF orientation.
		 */
		private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty)
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.empty)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true).delayBeforeLoading(0).cacheOnDisk(true).considerExifParams(true)
		.build();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ChatMessage item;
			int type = getItemViewType(position);
			item = getMessage(position);
			
			// Inflates only when no recycled view is given; a recycled view already has this
			// type's layout.
			if (convertView == null) {
				int layout = 0;
				switch (type) {
				case Header:
					layout = R.layout.item_message_date;
					break;
				case SendMessage:
					layout = R.layout.item_message_send;
					break;
				case SendPhoto:
					layout = R.layout.item_message_send_photo;
					break;
				case ReceiveMessage:
					layout = R.layout.item_message_receive;
					break;
				case ReceivePhoto:
					layout = R.layout.item_message_receive_photo;
					break;
				default:
					break;
				}
				convertView = inflater.inflate(layout, parent, false);
			}
			
			// 날짜 표시해준다.
			TextView regDateTv = (TextView) convertView.findViewById(R.id.reg_date_tv);
			regDateTv.setText(item.displayTime);
			
			// 프로필 사진 세팅
			if (type == ReceiveMessage || type == ReceivePhoto) {
				
				ImageView profilePhotoView = (ImageView) convertView.findViewById(R.id.profile_photo_iv);
				TextView photoCheckView = (TextView) convertView.findViewById(R.id.photo_check_tv);
				
				if (item.gender.equals("M")) {
					profilePhotoView.setImageResource(R.drawable.avatar_m_s);
				} else {
					profilePhotoView.setImageResource(R.drawable.avatar_f_s);
				}				
				
				// Both permissions "Y" loads the target's thumbnail; only mine "Y" hides the photo
				// and shows the check text; mine not "Y" keeps the gender avatar.
				if (myPhotoPermission.equals("Y")) {
					
					if (targetPhotoPermission.equals("Y")) {
						
						// Every received row uses the same target's photo, built from targetId and
						// the fetched auth info.
						ProfileImageUrl profileImageUrl = new ProfileImageUrl();
						profileImageUrl.build(Integer.toString(targetId), authInfo);
						final String url = profileImageUrl.url;
						String imageUrl = url + "&type=thumbNail";
						
						imageLoader.displayImage(imageUrl, profilePhotoView, imageOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								super.onLoadingComplete(arg0, arg1, arg2);
								
								// The click to open the full-size photo is attached only after the
								// thumbnail loads; it passes the URL without the thumbnail type.
								arg1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(context, PhotoActivity.class);
										intent.putExtra("url", url);
										context.startActivity(intent);
									}
								});
								
							}
						});
						
						profilePhotoView.setVisibility(View.VISIBLE);
						photoCheckView.setVisibility(View.GONE);
						
					} else {
						
						profilePhotoView.setVisibility(View.GONE);
						photoCheckView.setVisibility(View.VISIBLE);
						
					}					
					
				} else {
					profilePhotoView.setVisibility(View.VISIBLE);
					photoCheckView.setVisibility(View.GONE);	
				}

			}
			
			// 메시지 표시
			if (type == SendMessage || type == ReceiveMessage) {
				
				TextView messageTv = (TextView) convertView.findViewById(R.id.message_tv);
				messageTv.setText(item.content);
				
			}
			
			// 사진 보여주기
			if (type == SendPhoto || type == ReceivePhoto) {
				
				ImageView photoImageView = (ImageView) convertView.findViewById(R.id.photo_iv);
				// The photo URL is the message content Base64-encoded with line breaks stripped
				// and appended to AppConfig.chatImgUrl; the thumbnail adds "&type=thumbNail" while
				// the full view uses the bare URL.
				final String url = AppConfig.chatImgUrl + Base64.encodeToString(item.content.getBytes(), Base64.DEFAULT).replace("\n", "");
					
				imageLoader.displayImage(url + "&type=thumbNail", photoImageView, imageOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						super.onLoadingComplete(arg0, arg1, arg2);
						
						arg1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", url);
								context.startActivity(intent);
							}
						});
						
					}
				});
				
			}
			
			return convertView;
			
		}
		
	}
	
	/**
	 * Holds one list row. type picks the layout and content holds text or the photo reference.
	 * displayTime holds a time, the sending label or a header date, and gender picks the avatar.
	 * Header rows leave gender and content empty.
	 */
	class ChatMessage {
		
		// 상수 정의
		private static final int Header = 0;
		private static final int SendMessage = 1;
		private static final int ReceiveMessage = 2;
		private static final int SendPhoto = 3;
		private static final int ReceivePhoto = 4;
		
		int type;
		String content;
		String displayTime;
		String gender;
		
		/**
		 * Note the argument order: gender comes before the message content.
		 */
		ChatMessage(int type, String gender, String message, String displayTime) {
			this.type = type;
			this.gender = gender;
			this.content = message;
			this.displayTime = displayTime;
		}
		
	}
	
}
