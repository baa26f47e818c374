/*
 * Screen where the user picks a region and then a chat room, and asks the chat server to let them
 * enter. Picking a region clears the room list and sends an "rl:::" request. Each "RL" reply adds
 * one room to the list. The enter button checks the choices and the socket state, then sends an
 * "n:::" request. The server answers through messageHandler. An "SD" challenge gets an encoded
 * seed back, and "WELCOME" opens ChatListActivity. "MSG", "MAX" and what 9 undo the button lock
 * and the in-chat flag. onResume registers that handler and reloads the profile fields the request
 * uses.
 */
package kr.co.lanvivia.zultalks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.PayloadEncoder;
import kr.co.lanvivia.zultalks.data.ChatSocket;

@SuppressLint("HandlerLeak") public class ChatEnterActivity extends ExitConfirmActivity{
	Spinner localspinner;
	ArrayAdapter<CharSequence> localadapter;
	ArrayAdapter<CharSequence> roomadapter;
	
	/**
	 * Server region code sent in requests. The region listener maps spinner positions to it, and
	 * -1 means no region chosen.
	 */
	int localcode;
	/**
	 * Zero-based room index sent to the server. It is -1 while the placeholder entry at position 0
	 * is selected.
	 */
	int roomindex;
	int versioncode;
	
	String authToken="none";
	Button enterbutton;
	
	String nickname ="";
	String gender="";
	int age=0;
	String userId="";
	String enterSeed="simtalk.p01.Enter";
	
	Context context=this;
	
	UserSession shPref;
	
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Reads the installed package's version code. If the lookup throws, it falls back to 199.
	 */
	public int getVersionCode(Context context){
	    int version=199;
	    try {
	        version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	    }
	    catch (Exception localException) {}
	    
	    return version;
	}
	
	int savedLocalIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_chat_enter);
		shPref=UserSession.getInstance(context);
		versioncode= getVersionCode(context);
		localspinner=(Spinner) findViewById(R.id.localspinner);
		localadapter=ArrayAdapter.createFromResource(this, R.array.local, android.R.layout.simple_spinner_item);
		localadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		localspinner.setAdapter(localadapter);
		localspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {			
				switch(position){
				case 0:localcode=-1;break;//noloc
				case 1:localcode=0;break;
				case 2:localcode=1;break;
				case 3:localcode=7;break;
				case 4:localcode=2;break;
				case 5:localcode=8;break;
				case 6:localcode=3;break;
				case 7:localcode=4;break;
				case 8:localcode=9;break;
				case 9:localcode=5;break;
				case 10:localcode=10;break;
				case 11:localcode=11;break;
				case 12:localcode=12;break;
				case 13:localcode=6;break;
				case 14:localcode=15;break;//man only
				case 15:localcode=16;break;//woman only
				case 16:localcode=14;break;
                default:
                    break;
				}
				shPref.saveLocalIndex(position);
                // Negative codes send no request, so the room list keeps whatever entries it
                // already had.
                if(localcode >= 0){
					// The list is rebuilt from the placeholder, and the "RL" replies add rooms
					// after it. That keeps position 0 free and room position p maps to index p-1.
					roomadapter.clear();
					roomadapter.add("선택");
					SendThread send = new SendThread("rl:::"+localcode);
					send.start();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}		
		});
		
		Spinner roomspinner=(Spinner) findViewById(R.id.roomspinner);
		roomadapter=new RoomAdapter(this, android.R.layout.simple_spinner_item);
		roomadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roomadapter.add("선택");
		roomspinner.setAdapter(roomadapter);
		
		roomspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// Subtracting one skips the placeholder, so choosing the first real room gives
				// index 0.
				roomindex=position-1;				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}		
		});
		
		enterbutton=(Button)findViewById(R.id.enterbutton);
		enterbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(localcode < 0){
					Toast.makeText(ChatEnterActivity.this, "지역을 선택하세요.", Toast.LENGTH_SHORT).show();
				} else if(roomindex < 0){
					Toast.makeText(ChatEnterActivity.this, "채팅방을 선택하세요.",	Toast.LENGTH_SHORT).show();
				} else if(localcode==15 && gender.equals("여")){
					Toast.makeText(ChatEnterActivity.this, "남자만 입장가능한 방입니다.", Toast.LENGTH_SHORT).show();
				} else if(localcode==16 && gender.equals("남")){
					Toast.makeText(ChatEnterActivity.this, "여자만 입장가능한 방입니다.", Toast.LENGTH_SHORT).show();
				} else {
                    // The request is sent only when the shared socket state is "ok". The other two
                    // known states only show a message, and any other state does nothing.
                    if(ChatSocket.connectionState.equals("ok")){
						// The button stays locked until a "MSG", "MAX" or what 9 reply turns it
						// back on, or until onResume runs again.
						enterbutton.setClickable(false);
						// Fields are joined with "///" in a fixed order. The server side parses
						// them by position, so the order must stay as it is.
						String message = "n:::"+userId+"///"+gender+"///"+age+"///"+ AppConfig.latitude +"///"+ AppConfig.longitude +"///"+localcode+"///"+roomindex+"///"+versioncode
								+"///"+authToken+"///"+nickname + "///" +ChatSocket.deviceId + "///" + MainActivity.gcmRegId;
						SendThread send = new SendThread(message);
						send.start();
						
						// The in-chat flag is set before the server has answered. Every rejection
						// path in messageHandler clears it again.
						MainActivity.appCore.setInChat(true);
					} else if(ChatSocket.connectionState.equals("nok")){
						Toast.makeText(ChatEnterActivity.this, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
					} else if(ChatSocket.connectionState.equals("noe")){
						Toast.makeText(ChatEnterActivity.this, "일시적으로 이용이 제한되었습니다.("+ChatSocket.restrictedUntil+"까지)", Toast.LENGTH_SHORT).show();
					}
				}
			}		
		});
	}
	/**
	 * Room spinner adapter that shows rooms with at least one user in orange in the drop-down
	 * list.
	 */
	private class RoomAdapter extends ArrayAdapter<CharSequence>{
		LayoutInflater inflater;
		public RoomAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			if (convertView == null) convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			String users="0";
			try{
				// Room entries end in "<count>명". The two characters before the last one hold the
				// count: "A : 12명" gives "12", and "A : 5명" gives " 5", trimmed to "5".
				String value=roomadapter.getItem(position).toString();
				users=value.substring(value.length()-3,value.length()-1).trim(); 
			}
			catch (Exception e){
			}

			TextView tv=((TextView)(convertView.findViewById(android.R.id.text1)));
			tv.setText(roomadapter.getItem(position).toString());
			if(Integer.parseInt(users) > 0) tv.setTextColor(Color.parseColor("#ff6600"));
			else tv.setTextColor(Color.parseColor("#000000")); 			
			return convertView;

		}
	}
	
	protected void onResume(){
		super.onResume();
		shPref.setStatus(0);
		ChatSocket.setHandler(this.messageHandler);
		// Turns the button back on after returning from the chat screen, because it was locked
		// when the request was sent.
		enterbutton.setClickable(true);
		authToken=shPref.getCryptKey();
		nickname=shPref.getNickname();
		gender=shPref.getGender();
		age=shPref.getAge();
		userId=shPref.getUserId();
		savedLocalIndex=shPref.getLocalIndex();
		// The spinner reports this selection to the region listener, which then recomputes
		// localcode and requests rooms.
		localspinner.setSelection(savedLocalIndex);
    }
	
	// 서버로부터 받은 메시지 처리 핸들러	
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler(){

		public void handleMessage(Message msg){
			if(msg.what==0){
				// Replies use "TYPE:::payload" framing. "RL" also carries a second field with the
				// user count.
				String [] rmessage=msg.obj.toString().split(":::");
				if(rmessage[0].equals("SD")){	
					// The payload holds 10 digits followed by at least 10 characters. The digits
					// pick characters from the rest.
					String rawRandomString = rmessage[1].substring(10);
					String finalRandomString = "";
					int rIndex = 0;
					
					// Each digit moves a running index, mod 10. For example, digits 3141592653
					// over ABCDEFGHIJ give positions 3,4,8,9,4,3,5,1,6,9, which is "DEIJEDFBGJ".
					for(int i=0; i <= 9; i++){
						rIndex = (rIndex + Integer.parseInt(String.valueOf(rmessage[1].charAt(i)))) % 10;
						finalRandomString += rawRandomString.charAt(rIndex);
					}
					// authToken comes from onResume, so the answer depends on the session key
					// loaded there.
					String finalSeed = enterSeed + finalRandomString + authToken;
					ChatSocket.sendMessage(PayloadEncoder.encode(finalSeed));
					
				} else if(rmessage[0].equals("WELCOME")){
					Intent intent=new Intent(context, ChatListActivity.class);
					intent.putExtra("room", (rmessage[1]));
					startActivity(intent);
				} else if(rmessage[0].equals("MSG")) {
					Toast.makeText(ChatEnterActivity.this, rmessage[1], Toast.LENGTH_SHORT).show();
					enterbutton.setClickable(true);
					MainActivity.appCore.setInChat(false);
				} else if(rmessage[0].equals("MAX")) {
					Toast.makeText(ChatEnterActivity.this, rmessage[1]+"방 정원이 다 찼습니다.", Toast.LENGTH_SHORT).show();
					enterbutton.setClickable(true);
					MainActivity.appCore.setInChat(false);
				} else if(rmessage[0].equals("RL")) {
					roomadapter.add(rmessage[1]+" : "+rmessage[2]+"명");
					roomadapter.notifyDataSetChanged();
				}			
			} else if(msg.what==9){
				Toast.makeText(ChatEnterActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				enterbutton.setClickable(true);
				MainActivity.appCore.setInChat(false);
			}
		}
	};
	
	
	/**
	 * Sends one message on a background thread so socket I/O stays off the UI thread.
	 */
	public class SendThread extends Thread{
		String sendmessage;
		
		SendThread(String s){
			sendmessage=s;
		}
		
		public void run(){
			// Polls every 300 ms until a server host is known. An interrupted sleep is ignored and
			// the loop goes on.
			while(ChatSocket.serverHost.equals("")){
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
			new ChatSocket();
			ChatSocket.sendMessage(sendmessage);
		}
	}


}
