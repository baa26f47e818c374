/*
 * Handles incoming push messages. It first reads the user's push preferences and identity from
 * UserSession, then branches on the extras. An otp extra is sent to the chat server as a
 * deviceConfirm request. An isValidApp extra updates ActivityHelper's flag. Any other push reloads
 * FriendManager's lists, drops blocked senders, stores or fetches the message through ChatManager
 * unless MainActivity.syncThread is alive, and then posts a notification through showNotification,
 * whose tap opens GCMRedirector.
 */
package kr.co.lanvivia.zultalks;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.netlib.http.HttpConnection;

import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.FriendManager;
import kr.co.lanvivia.zultalks.ui.GCMRedirector;
import kr.co.lanvivia.zultalks.ui.MainActivity;

@SuppressLint("HandlerLeak") 
public class GCMIntentService extends GCMBaseIntentService {
	
	private void showNotification(Context context,String title, String msg, boolean onSound, boolean onVibration, boolean onNotify, boolean onMain) {
		
		// The flag goes through a static field rather than the intent, so each push overwrites the
		// value left by the previous one.
		GCMRedirector.onMain = onMain;
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, GCMRedirector.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

    	NotificationCompat.Builder builder = 
    			new NotificationCompat.Builder(this)
    				.setContentTitle(title)
    				.setContentText(msg)
    				.setTicker("메세지가 도착했습니다.")
    				.setLargeIcon(bm)
    				.setSmallIcon(R.drawable.ic_launcher)
    				.setAutoCancel(true);
    	
    	builder.setContentIntent(pendingIntent);
    	
    	if(onVibration) {
    		builder.setVibrate(new long[] {1000, 1000});
    	}
    	if(onSound) {
    		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    	}
    	// Sound and vibration are set on the builder even when notifications are off; only
    	// onNotify decides whether anything is posted. The fixed id 1000 makes each new
    	// notification replace the previous one instead of stacking.
    	if(onNotify) {
    		notificationManager.notify(1000, builder.build());
    	}

    }
	
	
	private void handleValidAppFlag(Bundle extra) {
		
		// Only the exact string "false" marks the app invalid; any other value counts as valid.
		boolean isValidApp = !extra.getString("isValidApp").equals("false");
		
		ActivityHelper.setValidApp(getApplicationContext(),isValidApp);
		
	}
	
	
	
	@Override
	protected void onMessage(Context context,Intent intent) {

		UserSession session = UserSession.getInstance(context);
		
		boolean onSound = session.isPushSound();
		boolean onVibration = session.isPushVibe();
		boolean onNotify = session.isPushEnabled();
		
		String cryptKey = session.getCryptKey();
		String userId = session.getUserId();
		int userIdx = session.getUserIdx();
		
		// Fields are joined with "///", the same layout used for targetInfo below, and both are
		// handed to ChatManager.
		String selfInfo = userId + "///" + session.getNickname() + "///" + session.getGender() + "///" + session.getAge();
		
		// Device confirmation and validity pushes are handled and end early, before the friend
		// lists are loaded, and they never show a notification.
		if(intent.getExtras().containsKey("otp")) {
			
			try {
				
				String mid = intent.getExtras().getString("userid");
				String otp = intent.getExtras().getString("otp");
				
				HttpConnection http = new HttpConnection(getApplication());

				http.setUrl(AppConfig.chatUrl);

				http.addParam("action","deviceConfirm");
				http.addParam("userid",mid);
				http.addParam("otp",otp);
				
				// Any failure in the request is swallowed; the method returns right after either
				// way.
				http.connect();
				
			} catch(Exception e) {
				
			}
			
			return;

		} else if(intent.getExtras().containsKey("isValidApp")) {
			
			handleValidAppFlag(intent.getExtras());

			return;
			
		}
		
		// Any exception in this block, including one from a missing pushType extra, is swallowed
		// by the outer catch, so the push is dropped without a notification.
		try {
			
			// A push may start the app before any screen has loaded the friend lists.
			FriendManager.loadFriends(context);
			
			boolean onMain = false;
			
			String pushType = intent.getStringExtra("pushType");
			
			String senderId = "";
			String senderName = "";
			String targetInfo = "";
			String msg = "";
			
			String extraInfo = "";

			String userName = "";
			String userSex = "";
			String userAge = "";
			String userDistance = "";
			
			if(pushType.equals("old")) {
				
				extraInfo = intent.getStringExtra("msgExtra3");
				
				// parse sender sex, age, name and distance out of msgExtra3
				if(extraInfo.indexOf("km]") == -1) {

					// Layout without "km]": for "[M25세]Bob(3km)" this gives sex "M" from index 1,
					// age "25" up to "세", name "Bob" between "]" and "(", and distance "3km"
					// inside the parentheses.
					try {
						userSex = extraInfo.substring(1, 2);
						userAge = extraInfo.substring(2, extraInfo.indexOf("세"));
						userName = extraInfo.substring(extraInfo.indexOf("]")+1, extraInfo.indexOf("("));
						userDistance = extraInfo.substring(extraInfo.indexOf("(")+1, extraInfo.indexOf(")"));
					} catch(IndexOutOfBoundsException ex) {
						// On any parse failure, placeholder values are used so that the message is
						// still stored and notified.
						userName = "none";
						userSex = "남";
						userAge = "20";
						userDistance = "???km";
					} catch(Exception e) {
						userName = "none";
						userSex = "남";
						userAge = "20";
						userDistance = "???km";
					}
					
				} else {
					
					try {
						// Layout with the distance inside the brackets: for "[M25세 3km]Bob" this
						// gives sex "M", age "25", name "Bob" after "]", and distance " 3km",
						// starting at the space after "세" so the leading space is kept.
						userSex = extraInfo.substring(1, 2);
						userAge = extraInfo.substring(2, extraInfo.indexOf("세"));
						userName = extraInfo.substring(extraInfo.indexOf("]")+1);
						userDistance = extraInfo.substring(extraInfo.indexOf("세 ")+1, extraInfo.indexOf("]"));
					} catch(IndexOutOfBoundsException ex) {
						userName = "none";
						userSex = "남";
						userAge = "20";
						userDistance = "???km";
					} catch(Exception e) {
						userName = "none";
						userSex = "남";
						userAge = "20";
						userDistance = "???km";
					}
					
				}
				
				senderId = intent.getStringExtra("msgExtra");
     			senderName = userName;
				msg = intent.getStringExtra("msgExtra4");
				
				// A push from a blocked sender ends here, with nothing stored and no notification.
				if(FriendManager.isBlocked(senderId)) {
					return;
				}
	
				targetInfo = senderId + "///" + userName + "///" + userSex + "///" + userAge + "///" + userDistance;

			
	            // While MainActivity's sync thread is alive, nothing is stored here; otherwise the
	            // pushed text is saved locally with the parsed sender fields.
	            if(MainActivity.syncThread.isAlive()) {
	            	
	            } else {

		            ChatManager manager = new ChatManager(context,cryptKey);
		            manager.setSelfInfo(selfInfo);
		            manager.setTargetInfo(targetInfo);
	
		            manager.saveOldMessage(msg);
		            		            
	            }

			} else if(pushType.equals("notice")) {
				
				senderId = intent.getStringExtra("userid");
     			senderName = intent.getStringExtra("nickname");
				msg = intent.getStringExtra("msg");
				
			} else {

       			// This branch covers every pushType other than old and notice, including title and
       			// none.
       			senderId = intent.getStringExtra("userid");
     			senderName = intent.getStringExtra("nickname");
				msg = intent.getStringExtra("msg");
				
				if(FriendManager.isBlocked(senderId)) {
					return;
				}
				
	            if(MainActivity.syncThread.isAlive()) {
	            	
	            } else {
	
	            	ChatManager manager = new ChatManager(context,cryptKey);
	
		            // Unlike the old branch, the pushed text is not saved directly; ChatManager is
		            // asked to receive messages for the current user.
		            manager.receiveMessages(userId);
		            		
	            }
	     	}

			// The shown text depends on the type. Title and old pushes show only an arrival line.
			// A notice keeps its text and sets onMain. Others are prefixed with the sender, e.g.
			// nickname "Ann" and msg "hi" give "Ann: hi".
			if(pushType.equals("title") || pushType.equals("old")) {
				msg = senderName + ": 쪽지가 도착하였습니다.";
			} else if(pushType.equals("notice")) {
				onMain = true;
			} else {
				msg = senderName + ": " + msg;
			}
			
			// Notices always pass this check. Other pushes are shown only when senderId differs
			// from the user's own index as text, e.g. userIdx 42 suppresses a senderId of "42".
			// Type none is never shown.
			if(!senderId.equals(""+userIdx) || pushType.equals("notice")) {
				
		    	if(!pushType.equals("none")) {
		    		showNotification(context,"즐톡",msg,onSound,onVibration,onNotify,onMain);
		    	}
		     	
			}

		} catch(Exception e) {
			
		}
		
	}

	@Override
	protected void d(Context context, String reg) {
		
	}

	@Override
	protected void onDeletedMessages(Context context, int reg) {
		
	}

	@Override
	protected void c(Context context, String reg) {

		// Keeps the string it is given in MainActivity's static gcmRegId field, where other code
		// can read it.
		MainActivity.gcmRegId = reg;

	}

	@Override
	protected boolean onRecoverableError(Context context, String reg) {

		return super.onRecoverableError(context,reg);

	}

	@Override
	public void b(Context context, String reg) {
		
	}
	
}
