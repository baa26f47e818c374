/*
 * Robolectric tests of the notes feature, run against TestServer: setUp signs in a new account,
 * other accounts post notes through the memo endpoint, and each test checks what the app shows and
 * stores. The helpers split the work: memo talks to the server as another user, receive fetches
 * notes for the signed-in user, unread reads the local count, open builds a conversation screen,
 * and push feeds an intent to the push service. Results of background work are read only after the
 * main looper is idled or MainActivity.syncThread is joined.
 */
package kr.co.lanvivia.zultalks.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.GCMIntentService;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.data.FriendManager;
import kr.co.lanvivia.zultalks.message.dialog.ChargeDialog;
import kr.co.lanvivia.zultalks.message.model.MessageListItem;
import kr.co.lanvivia.zultalks.talk.TalkTest;
import kr.co.lanvivia.zultalks.ui.GCMRedirector;
import kr.co.lanvivia.zultalks.ui.MainActivity;
import standin.MemoActions;
import standin.Settings;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Application context, shared by the managers, the session and the notification lookups of
	 * every test.
	 */
	private Context context;
	/**
	 * The account signed in for the test; the app acts as this user and the other members write to
	 * it.
	 */
	private User me;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		context = RuntimeEnvironment.getApplication();
		// The nanoTime suffix gives each run a distinct account id, so notes from earlier tests do
		// not show up in this one.
		me = TestServer.signIn(context, "memo-" + System.nanoTime(), "철수", "남", 25);
		// Loads the friend list of the new account before any screen reads it.
		FriendManager.loadFriends(context);
		// The app's AsyncTasks run inline; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Another account with a distinct id, always female and 23, that only talks to the server
	 * through memo.
	 */
	private User member(String nickname) throws Exception {
		return TestServer.member("memo-" + System.nanoTime(), nickname, "여", 23);
	}

	/**
	 * Reads the varargs as key/value pairs after the action, so memo(u, "memoSend", "targetid",
	 * id) sends {"action":"memoSend","targetid":id}; an odd count throws on params[i + 1]. The
	 * server's reply is parsed as one JSON object.
	 */
	private static JSONObject memo(User from, String action, String... params) throws Exception {
		JSONObject json = new JSONObject().put("action", action);
		for (int i = 0; i < params.length; i += 2) {
			json.put(params[i], params[i + 1]);
		}
		return new JSONObject(TestServer.send(AppConfig.memoUrl, from, json));
	}

	/**
	 * Fetches the signed-in user's notes, then waits for MainActivity.syncThread to end so the
	 * stored rows are in place before unread or a screen reads them.
	 */
	private void receive() throws Exception {
		new ChatManager(context, me.token).receiveMessages(me.id);
		MainActivity.syncThread.join();
	}

	/**
	 * Counts unread notes from local storage; no server call is made here.
	 */
	private int unread() {
		return new ChatManager(context, me.token).getUnreadCount();
	}

	/**
	 * targetInfo holds id, nickname, sex, age and distance joined by "///". After setup the looper
	 * is idled and the sync thread joined, so messages is filled when this returns.
	 */
	private MessageActivity open(User target) throws Exception {
		Intent intent = new Intent(context, MessageActivity.class).putExtra("targetInfo", target.id + "///영희///F///23///0km");
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity.syncThread.join();
		return activity;
	}

	/**
	 * Goes one full round: a note sent from the dialog, read by the other side on the server,
	 * answered, shown in the list, then read in the conversation, which clears the unread count.
	 */
	@Test
	public void aNoteWrittenThroughTheDialogReachesTheOtherSideAndTheReplyShowsInListAndConversation() throws Exception {
		User other = member("영희");
		Activity around = Robolectric.buildActivity(Activity.class).setup().get();
		// Both user strings use "///" as separator; the sender's carries id, nickname, gender and
		// age, the target's also a distance.
		ChargeDialog.show(around, "영희 (여23세)", "Around", "철수", me.id + "///철수///남///25", other.id + "///영희///여///23///3");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.charge_et)).setText("안녕하세요");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("쪽지를 보냈습니다.", ShadowToast.getTextOfLatestToast());
		// Sending costs Settings.messagePoint, so the balance drops from the starting points by
		// exactly that amount.
		assertEquals(Settings.startPoint - Settings.messagePoint, ChatSocket.points);

		// The newest entry of the other side's note list is the one just sent.
		JSONObject got = memo(other, "memoList").getJSONArray("list").getJSONObject(0);
		assertEquals(me.id + " 철수 남 안녕하세요", got.getString("userid") + " " + got.getString("nickname") + " "
				+ got.getString("gender") + " " + got.getString("msg"));

		memo(other, "memoSend", "targetid", me.id, "msgType", "text", "msg", "반가워요");
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity.syncThread.join();
		// Three seconds of looper time let delayed posts on the main thread run before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ListView listView = (ListView) list.findViewById(R.id.message_list_lv);
		MessageListItem item = (MessageListItem) listView.getItemAtPosition(1);
		// Expected "영희 F 23 반가워요 1": the sex, the age worked out from the birth year, the last
		// message and one unconfirmed note.
		assertEquals("영희 F 23 반가워요 1", item.nickname + " " + item.sex + " " + ActivityHelper.getAge(item.birthYear) + " " + item.msg + " " + item.unConfirmCount);
		assertEquals(1, unread());

		listView.performItemClick(null, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Three entries: the sent note at 1 and the reply at 2; entry 0 is not checked here.
		assertEquals(3, chat.messages.size());
		assertEquals("안녕하세요", chat.messages.get(1).content);
		assertEquals("반가워요", chat.messages.get(2).content);
		// Opening the conversation marks the reply read, so the count goes from 1 back to 0.
		assertEquals(0, unread());
	}

	@Test
	public void sendingTextAndPhotosFromTheConversationIsCheckedThenWaitsForTheServer() throws Exception {
		User other = member("영희");
		MessageActivity chat = open(other);
		EditText input = (EditText) chat.findViewById(R.id.edit_text_out);
		// Each pair is connection state and text: empty text, 501 copies of 가 (one over the
		// limit), then states "nok" and "noe" with valid text; toasts holds the expected answer to
		// each, in the same order.
		String[][] cases = {{"ok", ""}, {"ok", new String(new char[501]).replace('\0', '가')}, {"nok", "안녕"}, {"noe", "안녕"}};
		String[] toasts = {"메세지를 입력해주세요.", "쪽지는 500자 이내로 쓸 수 있습니다.", "로그인 되지 않았습니다.", "일시적으로 이용이 제한되었습니다.(2099-01-01까지)"};
		// The "noe" toast quotes this date.
		ChatSocket.restrictedUntil = "2099-01-01";
		for (int i = 0; i < cases.length; i++) {
			ChatSocket.connectionState = cases[i][0];
			input.setText(cases[i][1]);
			chat.findViewById(R.id.button_send).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused sends adds a row.
		assertEquals(0, chat.messages.size());

		ChatSocket.connectionState = "ok";
		input.setText("잘 지내요");
		chat.findViewById(R.id.button_send).performClick();
		// Hands the poll handler a what-0 message directly, without waiting for it to be posted.
		chat.pollHandler.handleMessage(Message.obtain(chat.pollHandler, 0));
		// The row shows "전송중.." until the server answers; after that it shows a time such as "오후
		// 3:07".
		assertEquals("전송중..", chat.messages.get(1).displayTime);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(chat.messages.get(1).displayTime.matches("오[전후] \\d+:\\d\\d"));
		assertEquals("잘 지내요", memo(other, "memoList").getJSONArray("list").getJSONObject(0).getString("msg"));

		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "사진".getBytes("UTF-8"));
		// Request code 1 with a file URI is a picked picture; the note sent for it carries the
		// uploaded file's name.
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		String name = chat.messages.get(2).content;
		assertEquals(name, memo(other, "memoList").getJSONArray("list").getJSONObject(0).getString("msg"));
		// The thumbnail URL holds the name in Base64; flag 0 is Base64.DEFAULT, which adds line
		// breaks, so they are removed before the name goes into the URL.
		assertEquals("사진", TestServer.post(AppConfig.chatImgUrl + Base64.encodeToString(name.getBytes(), 0).replace("\n", "") + "&type=thumbNail"));

		// A camera shot: the media store keeps its rows in no set order; the new photo has the highest id.
		File taken = File.createTempFile("taken", ".jpg");
		Files.write(taken.toPath(), "찍은 사진".getBytes("UTF-8"));
		// Registers TalkTest.Media as the media store and puts in id 2 (the new shot) before id 1,
		// so the shot is found by its id and not by its position.
		Robolectric.setupContentProvider(TalkTest.Media.class, MediaStore.AUTHORITY).db.execSQL("insert into images values (2, ?), (1, ?)", new Object[] {taken.getPath(), photo.getPath()});
		// Request code 2 with no data is a camera shot; the picture is read from the media store.
		chat.onActivityResult(2, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		name = chat.messages.get(3).content;
		assertEquals("찍은 사진", TestServer.post(AppConfig.chatImgUrl + Base64.encodeToString(name.getBytes(), 0).replace("\n", "") + "&type=thumbNail"));

		// Too few points: the server refuses, the user is told and the row goes.
		me.points = Settings.messagePoint - 1;
		input.setText("또 보내요");
		chat.findViewById(R.id.button_send).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("포인트가 부족합니다."));
		// Four rows remain: entry 0, the text and the two pictures; the refused note's row has
		// gone.
		assertEquals(4, chat.messages.size());
	}

	@Test
	public void deletingRemovesConversationsOnBothSidesAndDeleteAllKeepsFriends() throws Exception {
		User friend = member("친구"), other = member("영희"), third = member("민수");
		for (User u : new User[] {friend, other, third}) {
			memo(u, "memoSend", "targetid", me.id, "msgType", "text", "msg", "안녕");
		}
		FriendManager.addFriend(context, friend.id);
		receive();
		// One unread note from each of the three senders.
		assertEquals(3, unread());

		MessageActivity chat = open(other);
		chat.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the conversation with other is gone, so one unread note fewer.
		assertEquals(2, unread());
		// The server records this account as having deleted the conversation with other.
		assertEquals(me.id, memo(other, "memoList").getJSONArray("deleted").getString(0));

		// The other side deletes too: the next fetch removes the conversation here.
		memo(third, "memoDelete", "targetids", me.id);
		receive();
		// The third sender's conversation is dropped by the fetch, leaving only the friend's note
		// unread.
		assertEquals(1, unread());

		memo(other, "memoSend", "targetid", me.id, "msgType", "text", "msg", "다시");
		receive();
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		list.findViewById(R.id.delete_all_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = (ListView) list.findViewById(R.id.message_list_lv);
		// After delete all, the friend's conversation is the one left at position 1.
		assertEquals(friend.id, ((MessageListItem) listView.getItemAtPosition(1)).targetId);
		// Two positions in all: position 0 and the friend's row; the new note from other has gone
		// too.
		assertEquals(2, listView.getCount());
		assertEquals(me.id, memo(other, "memoList").getJSONArray("deleted").getString(0));
	}

	@Test
	public void blockedSendersAreSkipped() throws Exception {
		User blocked = member("차단"), other = member("영희");
		FriendManager.blockUser(context, blocked.id);
		memo(blocked, "memoSend", "targetid", me.id, "msgType", "text", "msg", "안녕");
		memo(other, "memoSend", "targetid", me.id, "msgType", "text", "msg", "안녕");
		receive();
		// A push with pushType "old" carries the note itself: sender id, the "[여23세]nick(km)" line
		// and the text.
		push("pushType", "old", "msgExtra", blocked.id, "msgExtra3", "[여23세]차단(3km)", "msgExtra4", "푸시");
		assertEquals(1, unread());
		assertNull(notification());
		assertEquals(0, open(blocked).messages.size());
	}

	/**
	 * Extras are key/value pairs as in memo; the service is created and onHandleIntent is called
	 * on the test thread, so the handling is done when this returns.
	 */
	private GCMIntentService push(String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onHandleIntent(intent);
		return service;
	}

	private Notification notification() {
		// Reads the notification posted with id 1000, or null if none is showing.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
	}

	@Test
	public void aPushStoresTheNoteAndNotifiesAsTheSettingsSay() throws Exception {
		User other = member("영희");
		UserSession.getInstance(context).setPushSound(false);
		push("pushType", "old", "msgExtra", other.id, "msgExtra3", "[여23세]영희(3km)", "msgExtra4", "푸시 쪽지");
		assertEquals(1, unread());
		Notification n = notification();
		// Sound is off in the settings, so the notification has no sound but does vibrate.
		assertTrue(n.sound == null && n.vibrate != null);
		assertEquals("영희: 쪽지가 도착하였습니다.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(GCMRedirector.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The pushed text is stored and shows as entry 1 of the conversation.
		assertEquals("푸시 쪽지", open(other).messages.get(1).content);

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With pushes turned off, a note still arrives by fetch but posts no notification.
		UserSession.getInstance(context).setPushEnabled(false);
		memo(other, "memoSend", "targetid", me.id, "msgType", "text", "msg", "서버 쪽지");
		// A "msg" push does not carry a stored note; the note comes from the server, so the sync
		// thread is joined before counting.
		push("pushType", "msg", "userid", other.id, "nickname", "영희", "msg", "서버 쪽지");
		MainActivity.syncThread.join();
		assertEquals(1, unread());
		assertNull(notification());

		// A push with an otp for this user clears the server's stored code for it.
		MemoActions.otps.put(me.id, "4321");
		push("otp", "4321", "userid", me.id);
		assertNull(MemoActions.otps.get(me.id));
		// An isValidApp push of "false" marks the app invalid for the device.
		push("isValidApp", "false");
		assertEquals(false, ActivityHelper.isAppValid(context));
	}
}
