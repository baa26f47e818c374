/*
 * Shows the users in one chat room and handles chat requests over the shared ChatSocket
 * connection. onResume registers messageHandler with ChatSocket and sends "l:::". The handler
 * splits each server line on ":::" and adds, rewires or removes rows in matchRow. Each row's view
 * id is the other user's room id, so later messages find the row with findViewById. Incoming
 * requests wait in pendingRequests, and showNextRequest shows them one dialog at a time, guarded
 * by requestBusy and currentRequestId. An "A" message opens ChatActivity; any other pause sends
 * "x:::" and finishes.
 */
package kr.co.lanvivia.zultalks.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mocoplex.adlib.AdlibActivity;

import java.util.ArrayList;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;

import org.apache.http.NameValuePair;

public class ChatListActivity extends AdlibActivity{

	/**
	 * Set just before ChatActivity starts, so onPause knows the pause comes from the chat screen
	 * and keeps the room; onResume clears it again.
	 */
	boolean chatOpened;
	/**
	 * Holds one row per listed user; each row's id is the room id parsed as an int.
	 */
	LinearLayout matchRow;
	LinearLayout.LayoutParams matchParent;
	/**
	 * Full width and height with a 1px bottom margin, set in onCreate, so rows are separated by a
	 * thin gap.
	 */
	LinearLayout.LayoutParams rowParams;
	
	/**
	 * 40x36 dp converted to px in onCreate, used for every state button placed at child index 5 of
	 * a row.
	 */
	LinearLayout.LayoutParams buttonParams;
	
	//current Locations... to compute distance
	Location localLocation = new Location("network");
	/**
	 * Reused for every distance computation, with only its coordinates changing; localLocation
	 * gets the AppConfig coordinates once in onCreate.
	 */
	Location targetLocation = new Location("network");
	
	//close
	 ImageView closeButton;
	 
	/**
	 * True while a request dialog is up. showNextRequest pops the queue only when this is false,
	 * and each path that ends the current request resets it before calling showNextRequest again.
	 */
	private boolean requestBusy = false;
	AlertDialog requestDialog;
	/**
	 * First-in-first-out queue of room ids whose requests are not yet shown; the QO branch keeps
	 * duplicates out.
	 */
	ArrayList<String> pendingRequests;
	/**
	 * Ids the user rejected during this visit; further requests from them are answered with rj:::
	 * without asking. Cleared in every onResume.
	 */
	ArrayList<String> rejectedIds;
	/**
	 * Room id of the request dialog on screen or last shown; starts as "0" before any request
	 * arrives.
	 */
	String currentRequestId = "0";
	
	//info
    String userId = "none";
    String userAge = "";
    String userRegion = "";
    String userNick ="";
    int userScore = 0;
    /**
     * Packed as id///age///region///score in onCreate and passed to ChargeDialog and ChatActivity.
     */
    String userInfoString ="";
    /**
     * Filled from the row whose state is "me" and passed to ChatActivity as "name".
     */
    String partnerName = "none";
    String roomName;
    ArrayList<NameValuePair> pairs;
    /**
     * The field initializer runs when the activity is constructed, so this is the activity itself,
     * used as the Context for inflating views and building dialogs.
     */
    Context appContext = this;
	UserSession userInfoStore;

	/**
	 * Multiplies by screen density and truncates: at density 1.5, 36 dp gives 54 px and 41 dp
	 * gives 61 px (61.5 cut down).
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = (int) (dp * (displayMetrics.density));
	    return px;
	}

	 /**
	  * Empty strings are dropped. The commands sent are e:::, l:::, x:::, rq:::, ac::: and rj:::,
	  * followed by a room id where one is needed.
	  */
	 public void sendMessage(String message) {
	        if (message.length() > 0) {
	        	ChatSocket.sendMessage(message);
	        }
	    }

	/**
	 * Placeholder dialog, so requestDialog is never null before the first request; onDestroy and
	 * the isShowing checks rely on that.
	 */
	private void initDialog() {
		 requestDialog = new AlertDialog.Builder(appContext).create();
	}

	/**
	 * When no request dialog is busy, takes the head of pendingRequests and shows an accept/reject
	 * dialog for it. Otherwise it only refreshes the counter on the open dialog.
	 */
	private void showNextRequest(){
		 if (!requestBusy && pendingRequests.size() > 0) {
	            requestBusy = true;
	            currentRequestId = pendingRequests.get(0);
	            pendingRequests.remove(0);
	            
	            // getRoomLabel joins three nulls when the id has no row, so this string means the
	            // requester is no longer listed. The request is rejected and the next one tried at
	            // once, recursing until a listed id is found or the queue is empty.
	            if(getRoomLabel(currentRequestId).equals("nullnullnull")){
	            	sendMessage("rj:::"+ currentRequestId);
	            	requestBusy = false;
	            	showNextRequest();
	            }else{
		            LinearLayout dView2 = (LinearLayout) View.inflate(ChatListActivity.this,
							R.layout.popup_alert, null);
					TextView pTitle2 = (TextView) dView2
							.findViewById(R.id.popup_title);
					TextView pContents2 = (TextView) dView2
							.findViewById(R.id.popup_content);
					 TextView pCnt = (TextView) dView2
							.findViewById(R.id.cnt);
					
					pTitle2.setText("대화요청");
					pContents2.setText(getRoomLabel(currentRequestId));
					//count
					try{
	                  if (pendingRequests.size() > 0) {
	                	 pCnt.setVisibility(View.VISIBLE);
	                  	 // The counter includes the request being shown: with 2 still queued after
	                  	 // removing the head it reads 3, and with none queued it is hidden.
	                  	 pCnt.setText(Integer.toString(pendingRequests.size() +1));
	                  } else {
	                	  pCnt.setVisibility(View.GONE);
	                  }
	                }catch(Exception ex){}

					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							ChatListActivity.this);
					builder2.setView(dView2);
					 builder2.setPositiveButton("수락",
		                		new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		// Accepting only sends ac:::. requestBusy stays true until an
		                    		// A message for this same id releases it.
		                    		sendMessage("ac:::"+currentRequestId);
		                    	}
		                	});
		             	builder2.setNegativeButton("거절",
		                		new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int whichButton) {
			                		sendMessage("rj:::"+currentRequestId);	
			                		// Remembered so that a repeat QO from this id is rejected
			                		// without asking.
			                		rejectedIds.add(currentRequestId);
			                		requestBusy = false;
			                		showNextRequest();
			                	  }
			                });
		               // Not cancelable, so the dialog ends only through a button or a dismiss
		               // from the X, AB or CL branches, each of which also resets requestBusy.
		               builder2.setCancelable(false);

					requestDialog = builder2.create();
					requestDialog.show();

					// The inflated view gets its parent when the dialog builds its layout in
					// show(), so the padding reset must come after it.
					View parent2 = (View)dView2.getParent();
					parent2.setPadding(0, 0, 0, 0);
	            }
	      } else {	  
	            	// The queue is busy or empty; if a dialog is up, only update its counter the
	            	// same way.
	            	if(requestDialog.isShowing()){
		            	try{
		                    TextView mCnt2 = (TextView) requestDialog
									.findViewById(R.id.cnt);
		                    if (pendingRequests.size() > 0) {
		                    	mCnt2.setVisibility(View.VISIBLE);
		                    	mCnt2.setText(Integer.toString(pendingRequests.size()+1));
		                    } else {
		                    	mCnt2.setVisibility(View.GONE);
		                    }
		                }catch(Exception ex){}
	            	}
	              
	      }
	}

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		// Returns rounded km from localLocation to target fields 3 and 4 (latitude, longitude).
		// Gives "???" when the target's latitude is -1.0 or our own longitude is not positive, and
		// "!!!" when a coordinate fails to parse. Example: 12,600 m / 1000 = 12.6, rounded to 13.
		String computeDistanceText(String []target){
			String distStr = "!!!";
			if(target[3].equals("-1.0") || AppConfig.longitude <= 0) distStr = "???";
			else{
				 try{
					 targetLocation.setLatitude(Double.parseDouble(target[3]));
					 targetLocation.setLongitude(Double.parseDouble(target[4]));
					 distStr = ""+Math.round(localLocation.distanceTo(targetLocation)/1000);	
				 }catch(NumberFormatException ex){
						     
				 }
			} 
			return distStr;
		}

		 // Builds the button for a free row. Tapping it opens a confirm dialog labelled by
		 // getRoomLabel; confirming sends rq:::roomId:::▶.
		 Button createRequestButton(final String roomId)
	        {
			   Button ret = (Button) View.inflate(ChatListActivity.this, R.layout.item_wait_btn, null);
				ret.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					 LinearLayout dView = (LinearLayout) View.inflate(ChatListActivity.this,
						R.layout.popup_alert, null);
							
						TextView pTitle = (TextView) dView
								.findViewById(R.id.popup_title);
						TextView pContents = (TextView) dView
								.findViewById(R.id.popup_content);
						pTitle.setText("대화요청");
						pContents.setText(getRoomLabel(roomId));
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChatListActivity.this);
						builder.setView(dView);
						
						 builder.setPositiveButton("전송",
			                		new DialogInterface.OnClickListener() {
			                    	public void onClick(DialogInterface dialog, int whichButton) {
			                    		ChatListActivity.this.sendMessage("rq:::"+roomId + ":::"+"▶");		
			                    	}
			                	});
			             	builder.setNegativeButton("취소",
			                		new DialogInterface.OnClickListener() {
				                	public void onClick(DialogInterface dialog, int whichButton) {	
				                	  }
				                });

						builder.create();
						builder.show();

						View parent = (View) dView.getParent();
						parent.setPadding(0, 0, 0, 0);
					}
				});
			    return ret;
	        }
		
		 // Tapping target opens ChargeDialog with the row label, the user's own nickname and info
		 // string, and the row's packed info.
		 void bindChatAction(Button target, final String infoText,final String info){
			 target.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						ChargeDialog.show(appContext, infoText,
							"Chat",userNick,userInfoString ,info );	
					}
			});
		 }
		
		// Returns the packed info kept in child 0 of the row for roomId, or null if there is no
		// row; the A branch passes it to ChatActivity as targetInfo.
		public String getRowText(String roomId){
    		String ret = null;
    		LinearLayout toBind = (LinearLayout) matchRow
					.findViewById(Integer.parseInt(roomId));
    		
    		if(toBind != null) ret = (String)((TextView)(toBind.getChildAt(0))).getText();
    		return ret;
    	}
		// what 0 carries a ":::"-separated server line: the first field picks the branch and the
		// second is usually the room id. what 1 is an error text and what 2 a MSG:::text notice;
		// both are shown as toasts.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
					String parsedStr[] = ((String) msg.obj).split((":::"));
					
					// L adds one list row: field 1 is the room id, field 2 the user's
					// ///-separated profile, and field 3 the state (free, me or join), which
					// decides the button placed at child 5.
					if (parsedStr[0].equals("L")) { //room list
						
						// Profile fields used: 0 region, 1 gender (남/여), 2 age, 3-4 coordinates,
						// 8, and 9 the nickname.
						String parsedTarget[] = parsedStr[2].split("///");
						//distance
						String distStr = computeDistanceText(parsedTarget);
						
						LinearLayout match_item = (LinearLayout) View.inflate(
								appContext, R.layout.item_chat_list, null);
						
						// The row id is the room id, which is how every later message finds this
						// row.
						match_item.setId(Integer.parseInt(parsedStr[1]));

						ImageView gender = (ImageView) match_item
								.getChildAt(1);
						LinearLayout infoLayout = (LinearLayout) match_item
								.getChildAt(2);
						TextView nick_age = (TextView) infoLayout
								.getChildAt(0);
						
						String infoPacked = "";
						
						// When field 9 is missing, the index error falls to the catch, which shows
						// only gender and age and packs field 0 where the nickname would go. The
						// packed form is field8///nickname///gender///age///distance.
						try {
							nick_age
							.setText(parsedTarget[9] + " ("
									+ parsedTarget[1] + parsedTarget[2] + "세)");
							
							infoPacked = parsedTarget[8]+"///"+
							parsedTarget[9]+"///"+
							parsedTarget[1]+"///"+ parsedTarget[2]+"///"+distStr;
							
						} catch (Exception e) {
							nick_age.setText("(" + parsedTarget[1]
									+ parsedTarget[2] + "세)");
							
							infoPacked = parsedTarget[8]+"///"+ parsedTarget[0]+"///"+
							parsedTarget[1]+"///"+ parsedTarget[2]+"///"+distStr;
							
						}
						
						//info part
						try{
							// Child 0 keeps the packed info; getRowText reads it back.
							TextView itemHiddenText  = (TextView)match_item.getChildAt(0);
							itemHiddenText.setText(infoPacked);
						}catch(Exception e){}
						
						if (parsedTarget[1].equals("남")) {
							gender.setImageResource(R.drawable.avatar_m_s);
							nick_age.setTextColor(0xff6699ff);
						} else if (parsedTarget[1].equals("여")) {
							gender.setImageResource(R.drawable.avatar_f_s);
							nick_age.setTextColor(0xffff66ff);
						}
						TextView regionText = (TextView) infoLayout
								.getChildAt(1);
						
						regionText.setText(parsedTarget[0]);
						TextView distance = (TextView) match_item
								.getChildAt(3);
						distance.setText(distStr + "km");

						// The label matches the getRoomLabel format, e.g. "[12km]nick
						// (남25세)region".
						bindChatAction((Button) match_item.getChildAt(4),"["+distance.getText()+"]"+nick_age.getText()+regionText.getText(),infoPacked);		

						// Child 5 is a placeholder replaced by exactly one state button. F and AB
						// later swap index 5 again, so the state button must stay at that index.
						match_item.removeViewAt(5);
						
						if (parsedStr[3].equals("free")) {
							//btnWait
						     match_item.addView(createRequestButton(parsedStr[1]), buttonParams);
						} else if (parsedStr[3].equals("me")) {
							// btnEnd
							Button btnEnd = (Button) View.inflate(
									appContext, R.layout.item_ing_btn,
									null);
							btnEnd.setText("나");
							match_item.addView(btnEnd, buttonParams);
							// Remembered as the label of the user's own row and handed to
							// ChatActivity as "name".
							try {
								partnerName = "[" + distance.getText() + "]"
										+ parsedTarget[9] + " ("
										+ parsedTarget[1] + parsedTarget[2]
										+ "세) ";
							} catch (Exception e) {
								partnerName = "[" + distance.getText() + "]"
										+ " (" + parsedTarget[1]+ parsedTarget[2] + "세) ";
							}
						} else if (parsedStr[3].equals("join")) {
							// btnEnd
							Button btnEnd = (Button) View.inflate(
									appContext, R.layout.item_ing_btn,
									null);
							match_item.addView(btnEnd, buttonParams);
						}

						matchRow.addView(match_item,rowParams);
					} else if(parsedStr[0].equals("E")){
						
						// E builds the same row layout as L but always gives it a request button,
						// so no state field is read.
						String parsedTarget2[] = parsedStr[2].split("///");
						String distStr2 = computeDistanceText(parsedTarget2);
						
						LinearLayout match_item2 = (LinearLayout) View
								.inflate(appContext,
								R.layout.item_chat_list, null);
						
										match_item2.setId(Integer
								.parseInt(parsedStr[1]));
						
						ImageView gender2 = (ImageView) match_item2
								.getChildAt(1);
						LinearLayout infoLayout2 = (LinearLayout) match_item2
								.getChildAt(2);
						TextView nick_age2 = (TextView) infoLayout2
								.getChildAt(0);
						String infoPacked2 = "";
						
						try {
							nick_age2
							.setText(parsedTarget2[9] + " ("
									+ parsedTarget2[1]
									+ parsedTarget2[2] + "세)");
							
							infoPacked2 = parsedTarget2[8]+"///"+
							parsedTarget2[9]+"///"+
							parsedTarget2[1]+"///"+ parsedTarget2[2]+"///"+distStr2;
							
						} catch (Exception e) {
							nick_age2
							.setText("(" + parsedTarget2[1]
									+ parsedTarget2[2] + "세)");
							
							infoPacked2 = parsedTarget2[8]+"///"+
							parsedTarget2[0]+"///"+
							parsedTarget2[1]+"///"+ parsedTarget2[2]+"///"+distStr2;
						}
						//info
						try{
							TextView itemHiddenText  = (TextView)match_item2.getChildAt(0);
							itemHiddenText.setText(infoPacked2);
						}catch(Exception e){}
						
						if (parsedTarget2[1].equals("남")) {
							gender2.setImageResource(R.drawable.avatar_m_s);
							nick_age2.setTextColor(0xff6699ff);
						} else if (parsedTarget2[1].equals("여")) {
							gender2.setImageResource(R.drawable.avatar_f_s);
							nick_age2.setTextColor(0xffff66ff);
						}
						
						TextView regionText2 = (TextView) infoLayout2
								.getChildAt(1);
						regionText2.setText(parsedTarget2[0]);
						TextView distance2 = (TextView) match_item2
								.getChildAt(3);
						distance2.setText(distStr2 + "km");

						bindChatAction((Button) match_item2.getChildAt(4),"["+distance2.getText()+"]"+nick_age2.getText()+regionText2.getText(),infoPacked2);						

						match_item2.removeViewAt(5);

						match_item2.addView(createRequestButton(parsedStr[1]), buttonParams);

						matchRow.addView(match_item2,rowParams);
					} else if (parsedStr[0].equals("X")) { // 탈퇴
						// X means a user left. The row is removed, their request dialog is closed
						// if it is the current one, and they are dropped from the queue with the
						// counter refreshed.
						int roomId = Integer.parseInt(parsedStr[1]);
						
						View delItem = matchRow.findViewById(roomId);
						matchRow.removeView(delItem);

						try{
							// Dismissing alone would leave requestBusy set and stall the queue, so
							// it is reset and the next request shown.
							if(currentRequestId.equals(parsedStr[1])){
								requestDialog.dismiss();
								requestBusy = false;
								showNextRequest();
							}
							if(pendingRequests.contains(parsedStr[1])){
								 pendingRequests.remove(parsedStr[1]);
								 if(requestDialog.isShowing()){	 
						               TextView mCnt = (TextView) requestDialog
											.findViewById(R.id.cnt);
						                  if(pendingRequests.size() > 0){
						                      	mCnt.setVisibility(View.VISIBLE);
						                      	mCnt.setText(Integer.toString(pendingRequests.size()+1));
						                  }else{mCnt.setVisibility(View.GONE);}
								 }
							}
						}catch(Exception ex){}	
						
					}else if(parsedStr[0].equals("F")){ //free
						// F means the room is free again: its state button is swapped back to a
						// request button if the row exists.
						int roomId = Integer.parseInt(parsedStr[1]);
						
						LinearLayout toBind = (LinearLayout) matchRow
								.findViewById(roomId);
						if (toBind != null) {
							toBind.removeViewAt(5);
							toBind.addView(createRequestButton(parsedStr[1]), buttonParams);
						}
					}
					else if (parsedStr[0].equals("A")) { // permitted
						// Set before startActivity, so the following onPause keeps the room
						// instead of sending x:::.
						chatOpened = true;
						// If this acceptance is for the request on screen, release the queue.
						if(currentRequestId.equals(parsedStr[1])){
							requestBusy = false;
							showNextRequest();
						}
						Intent intent = new Intent(ChatListActivity.this,
								ChatActivity.class);
						intent.putExtra("local", roomName);
						intent.putExtra("name", partnerName);
						intent.putExtra("partyName", getRoomLabel(parsedStr[1]));
						intent.putExtra("userInfo", userInfoString);
						intent.putExtra("targetInfo", getRowText(parsedStr[1]));
						startActivity(intent);
					}else if(parsedStr[0].equals("AB")){
						// AB means the room is now busy: show the in-progress button and withdraw
						// any request from it, as in X.
						int roomId = Integer.parseInt(parsedStr[1]);
						
						LinearLayout toBind = (LinearLayout) matchRow
								.findViewById(roomId);
						if(toBind != null){
						 Button btnEnd = (Button) View.inflate(appContext,R.layout.item_ing_btn,null);
						 toBind.removeViewAt(5);
						 toBind.addView(btnEnd, buttonParams);
						}

						try{
							 if(currentRequestId.equals(parsedStr[1])){
									requestDialog.dismiss();
									requestBusy = false;
									showNextRequest();
								}
								if(pendingRequests.contains(parsedStr[1])){
									 pendingRequests.remove(parsedStr[1]);
									 if(requestDialog.isShowing()){	 
							               TextView mCnt = (TextView) requestDialog
												.findViewById(R.id.cnt);
							                  if(pendingRequests.size() > 0){
							                      	mCnt.setVisibility(View.VISIBLE);
							                      	mCnt.setText(Integer.toString(pendingRequests.size()+1));
							                  }else{mCnt.setVisibility(View.GONE);}
									 }
								}
						}catch(Exception ex){}
					}
					// 대화 요청 or reject
					else if (parsedStr[0].equals("Q")) { // request chat
						// Q confirms the user's own request was sent.
						Toast.makeText(ChatListActivity.this, getRoomLabel(parsedStr[1]) + " 에게 대화요청 했습니다. 상대방 수락시 대화 시작."
								, Toast.LENGTH_SHORT).show();
						
					} else if (parsedStr[0].equals("QO")) { // other requests me
						// QO is an incoming request. Ids already queued or rejected during this
						// visit get rj::: straight away; others are queued.
						if(!rejectedIds.contains(parsedStr[1]) && !pendingRequests.contains(parsedStr[1])){
							 pendingRequests.add(parsedStr[1]);
							 showNextRequest();
						}else{
							ChatListActivity.this.sendMessage("rj:::"+parsedStr[1]);
						}			
					} else if (parsedStr[0].equals("JO")) { // target rejected
						// JO reports that the requested user declined.
						Toast.makeText(ChatListActivity.this,"▶▶▶"+getRoomLabel(parsedStr[1]) + " 이(가) 대화를 거절했습니다."
								, Toast.LENGTH_SHORT).show();
					}else if(parsedStr[0].equals("CL")){ // connection close
						// CL means that user's connection is gone: drop the row and any pending or
						// showing request from it.
						Toast.makeText(ChatListActivity.this,
								"연결이 끊어진 사용자입니다.", Toast.LENGTH_SHORT).show();
						
						View delItem = matchRow.findViewById(Integer.parseInt(parsedStr[1]));
						matchRow.removeView(delItem);
						
						pendingRequests.remove(parsedStr[1]);
						if(currentRequestId.equals(parsedStr[1])){
							requestDialog.dismiss();
							requestBusy = false;
							showNextRequest();
						}
					}

			} else if (msg.what == 1) {
				// what 1 carries a plain error text.
				String errorStr = (String) msg.obj;
				Toast.makeText(ChatListActivity.this, errorStr,
						Toast.LENGTH_SHORT).show();
			} else if(msg.what == 2){
				 // what 2 is shown only when its first field is MSG.
				 String parsedStr[] = msg.obj.toString().split((":::"));
				 if (parsedStr[0].equals("MSG")) {
					 Toast.makeText(ChatListActivity.this, parsedStr[1], Toast.LENGTH_SHORT).show();
				 }
			}
		}

	};
	
	 /**
	  * Builds "[distance]nick-age region" from the row's views. With no row, all three parts stay
	  * null and the result is "nullnullnull", which showNextRequest checks for.
	  */
	 String getRoomLabel(String roomId){
    	String ret = null;
    	LinearLayout toChat = (LinearLayout) matchRow
				.findViewById(Integer.parseInt(roomId));
		
		String distStr_ = null;
		String nickAge_ = null;
		String region_ = null;
		
		if(toChat != null){
			LinearLayout toChatInfo = (LinearLayout) toChat.getChildAt(2);
			nickAge_ = (String)((TextView)(toChatInfo.getChildAt(0))).getText();
			region_ = (String)((TextView)(toChatInfo.getChildAt(1))).getText();
			distStr_ = "["+((String)((TextView)(toChat.getChildAt(3))).getText())+"]";		
		}
		return distStr_+nickAge_+region_;
    }

/**
 * Loads the profile from UserSession and builds layout params. The queues and placeholder dialog
 * are created at the end, before onResume registers the handler that fills them.
 */
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   //title
	      setTitle("채팅");
	      
		  // requestWindowFeature must be called before setContentView.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  ActivityHelper.init(this);
		  setContentView(R.layout.activity_chat_list);
		  
		  
		  roomName = getIntent().getStringExtra("room"); //대화방 이름
		  userInfoStore = UserSession.getInstance(appContext);
		  userId = userInfoStore.getUserId();
		  userNick = userInfoStore.getNickname();
		  userAge = Integer.toString(userInfoStore.getAge());
		  userRegion = userInfoStore.getRegion();
		  userScore = userInfoStore.getScore();	 
		  userInfoString = userId + "///"+userAge+"///" + userRegion + "///" + userScore;
		  
		  pairs = new ArrayList<NameValuePair>();
			
			// The user's own position is fixed here from AppConfig; every later distance uses it
			// unchanged.
			localLocation.setLatitude(AppConfig.latitude);
			localLocation.setLongitude(AppConfig.longitude);

			matchParent = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			
			rowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			 
			 rowParams.setMargins(0, 0, 0, 1);
			 
			 buttonParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(36));
			 
			matchRow = (LinearLayout) findViewById(R.id.myLinear);
			 
			//close 
			closeButton = (ImageView)findViewById(R.id.closeBtn);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	      sendMessage("e:::");
	      
	   	   setAdlibKey("YOUR_ADLIB_KEY");
	       setAdsContainer(R.id.eventtext);
	       
	       pendingRequests = new ArrayList<String>();
	       rejectedIds = new ArrayList<String>();
	       initDialog();
	}
	
/**
 * Any pause other than opening ChatActivity leaves the room with x::: and closes the screen, so
 * coming back always creates a fresh activity.
 */
@Override
protected void onPause() {
	super.onPause();
	if(!chatOpened){
		 sendMessage("x:::");
		 finish();
	}
}
	
	@Override
	protected void onDestroy() {
		// requestDialog is never null here thanks to initDialog.
		requestDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Registers the handler first so replies to l::: arrive here. It then clears rows and
	 * rejections and asks for the full list again, which comes back as L messages.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        ChatSocket.setHandler(messageHandler);
        chatOpened = false; 
        rejectedIds.clear();
		matchRow.removeAllViews();
		((TextView)findViewById(R.id.localroom)).setText(roomName+"방");
		sendMessage("l:::");
	}

}
