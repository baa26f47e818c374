/*
 * Runs the chat screens end to end under Robolectric against the test server, with a second member
 * played over a plain socket that speaks the app's protocol: UTF strings that begin with a type
 * and ":::". Each test builds its scene in order: enterScreen signs the app in, pickFirstRoom
 * chooses a room, roomList brings both members into that room, and accept opens a chat after the
 * peer's request. The peer field is set by roomList and read by the later steps, so those steps
 * must run after it. Socket replies arrive on other threads and are posted to the main looper, so
 * waitFor polls while draining that looper.
 */
package kr.co.lanvivia.zultalks.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.ads.AppCore;
import kr.co.lanvivia.zultalks.common.util.PayloadEncoder;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import standin.ChatActions;
import standin.StandInServer;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	/** A second member, played over a plain socket as the app speaks. */
	static class Peer {
		final User user;
		/**
		 * Connects as soon as a Peer is built, so the test server must already be running; every
		 * Peer here is made after enterScreen has started it.
		 */
		final Socket socket = new Socket(StandInServer.HOST, 8204);
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		Peer(String device, String gender) throws Exception {
			// Registers the peer's member on the test server, giving the id and token that enter
			// sends and that the app's announcements carry.
			user = TestServer.member(device, "영희", gender, 25);
			// A 20 second read timeout makes a missing reply throw instead of hanging the test.
			socket.setSoTimeout(20000);
		}

		/** Asks for the first room of the region; answers the challenge with the key. */
		String enter(int code, String key) throws Exception {
			// Fields are joined with /// after the n::: type: the region code is the sixth field
			// and the token the ninth, with a fixed age and fixed coordinates.
			out.writeUTF("n:::" + user.id + "///" + user.gender + "///25///37.5///127.0///" + code + "///0///1///" + user.token + "///영희");
			String line = in.readUTF();
			// Any reply other than a challenge, such as a MSG::: refusal, is returned unchanged so
			// the caller can assert on it.
			if (!line.startsWith("SD:::")) {
				return line;
			}
			String picked = "";
			// The ten digits after SD::: drive a running index modulo 10 into the ten characters
			// that follow them; for the digits 3 then 4, the first pick is the character at 15+3
			// and the second is the one at 15+(3+4)%10 = 22.
			for (int i = 0, at = 0; i < 10; i++) {
				at = (at + line.charAt(5 + i) - '0') % 10;
				picked += line.charAt(15 + at);
			}
			// The picks and the given key are appended to a fixed prefix and encoded; passing a
			// key other than the token is how roomEntryRefusals gets the failed-authentication
			// reply.
			out.writeUTF(PayloadEncoder.encode("simtalk.p01.Enter" + picked + key));
			return in.readUTF();
		}

		String read(String type) throws Exception {
			String line;
			// Skips lines of any other type and blocks until the wanted type arrives or the read
			// timeout throws.
			while (!(line = in.readUTF()).startsWith(type + ":::")) {
			}
			return line;
		}
	}

	User me;
	Peer peer;

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 400 rounds of 50 ms, about 20 seconds; each round idles the main looper so that UI
		// work posted from socket threads runs.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check turns a timeout into a failed assertion instead of a silent pass.
		assertTrue(done.call());
	}

	/** The app, signed in as 철수, on the chat tab with the region at that spinner position. */
	ChatEnterActivity enterScreen(String device, int region) throws Exception {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		me = TestServer.signIn(app, device, "철수", "남", 30);
		// Stores the region's spinner position, so the enter screen opens with that region already
		// selected.
		UserSession.getInstance(app).saveLocalIndex(region);
		ChatEnterActivity screen = Robolectric.buildActivity(ChatEnterActivity.class).setup().get();
		// Only the enter screen is built, so the static AppCore that MainActivity holds is set
		// here by hand.
		MainActivity.appCore = new AppCore(screen);
		return screen;
	}

	static void pickFirstRoom(ChatEnterActivity screen) throws Exception {
		// Robolectric may select the region twice, so the rooms can come twice.
		waitFor(() -> screen.roomadapter.getCount() >= 4);
		((Spinner) screen.findViewById(R.id.roomspinner)).setSelection(1);
		// Idling lets the selection listener run before the test clicks enter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// Takes the intent the source activity started, removing it from the queue, and builds the
		// activity from it; Robolectric does not launch it by itself.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the button's handler posted, such as a socket send or a new screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app enters the region's first room, where the peer then enters too. */
	ChatListActivity roomList(String device, int region, int code) throws Exception {
		ChatEnterActivity screen = enterScreen(device, region);
		pickFirstRoom(screen);
		screen.enterbutton.performClick();
		// Waits only until the app has started the list screen, without taking that intent, before
		// the peer joins.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		peer = new Peer(device + "-peer", "여");
		// The peer uses its own token as the key, so it passes the challenge and is welcomed.
		assertTrue(peer.enter(code, peer.user.token).startsWith("WELCOME:::"));
		ChatListActivity list = next(screen, ChatListActivity.class);
		// The app's entry reaches the peer as E::: with the app's id, then region, gender and age.
		assertTrue(peer.read("E").startsWith("E:::" + me.id + ":::서울///남///30///"));
		// Once both members are listed, the match row holds two children.
		waitFor(() -> list.matchRow.getChildCount() == 2);
		return list;
	}

	/** The peer asks the app for a chat; the app accepts. */
	ChatActivity chat(String device, int region, int code) throws Exception {
		return accept(roomList(device, region, code));
	}

	ChatActivity accept(ChatListActivity list) throws Exception {
		// A request addressed to the app's member id makes the app show a confirmation dialog.
		peer.out.writeUTF("rq:::" + me.id + ":::▶");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting answers the peer with A::: and the app's own id.
		assertEquals("A:::" + me.id, peer.read("A"));
		return next(list, ChatActivity.class);
	}

	String lastLine(ChatActivity chat) {
		// Throws on an empty message list, so callers check it only after a message is expected.
		return chat.messages.get(chat.messages.size() - 1).text;
	}

	@Test
	public void aChatLineReachesTheOtherMemberInTheRoom() throws Exception {
		ChatActivity chat = chat("chat-line", 1, 0);
		chat.<android.widget.EditText>findViewById(R.id.edit_text_out).setText("안녕하세요");
		chat.findViewById(R.id.button_send).performClick();
		// Sent text reaches the peer as TP::: plus the text and shows locally with the 나: prefix.
		assertEquals("TP:::안녕하세요", peer.read("TP"));
		waitFor(() -> lastLine(chat).equals("나: 안녕하세요"));

		// A t::: line shows with the partner's prefix; f::: shows as the partner leaving the room.
		peer.out.writeUTF("t:::반가워요");
		waitFor(() -> lastLine(chat).equals("상대방: 반가워요"));
		peer.out.writeUTF("f:::");
		waitFor(() -> lastLine(chat).equals("상대방: 대화방을 나갔습니다."));
	}

	@Test
	public void aMemoFromTheRowAndFromTheChatReachesThePartner() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ChatListActivity list = roomList("chat-memo", 4, 2);
		((LinearLayout) list.matchRow.findViewById(Integer.parseInt(peer.user.id))).getChildAt(4).performClick();
		// The click on the row's fifth child opens the memo writer for the peer; writeMemo's
		// result must equal the text sent.
		assertEquals("방에서", TestServer.writeMemo(app, me, peer.user, "방에서"));
		ChatActivity chat = accept(list);
		chat.findViewById(R.id.menu).performClick();
		// The chat's menu dialog offers the same memo writer during a chat.
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_memo).performClick();
		assertEquals("대화중에", TestServer.writeMemo(app, me, peer.user, "대화중에"));
	}

	@Test
	public void aRejectedRequestIsToldToTheAsker() throws Exception {
		ChatListActivity list = roomList("chat-reject", 2, 1);
		LinearLayout row = list.matchRow.findViewById(Integer.parseInt(peer.user.id));
		// The sixth child of the peer's row asks for a chat; after confirmation the peer receives
		// QO::: with the asker's id.
		row.getChildAt(5).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("QO:::" + me.id, peer.read("QO"));
		// A rj::: rejection shows a toast naming the peer with gender, age and region.
		peer.out.writeUTF("rj:::" + me.id);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("영희 (여25세)서울 이(가) 대화를 거절했습니다."));
	}

	@Test
	public void aPhotoGoesUpAndComesBackDown() throws Exception {
		ChatActivity chat = chat("chat-photo", 3, 7);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 40 by 30 JPEG is written to the cache, so the gallery result can point at a file
		// with known bytes.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.jpg");
		Files.write(photo.toPath(), jpeg.toByteArray());

		// The app sends it from the gallery; the peer gets its name and fetches it from the file socket.
		chat.findViewById(R.id.menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_gallery).performClick();
		// The gallery pick is answered by hand with RESULT_OK and the file's Uri.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		// The uploaded name joins the sender id, the receiver id and the file name with
		// underscores.
		String name = me.id + "_" + peer.user.id + "_sent.jpg";
		assertEquals("FILE:::" + name, peer.read("FILE"));
		// The file socket answers down::: with the size as a UTF string, then the raw bytes until
		// it closes.
		Socket down = new Socket(StandInServer.HOST, 8205);
		new DataOutputStream(down.getOutputStream()).writeUTF("down:::" + name);
		DataInputStream in = new DataInputStream(down.getInputStream());
		assertEquals(Integer.toString(jpeg.size()), in.readUTF());
		assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());

		// The peer sends it back; the app shows and saves it.
		Socket up = new Socket(StandInServer.HOST, 8205);
		// An upload is up::: with the name, then the bytes; closing the socket ends the data
		// before the peer announces the file on the chat socket.
		DataOutputStream out = new DataOutputStream(up.getOutputStream());
		out.writeUTF("up:::back.jpg");
		out.write(jpeg.toByteArray());
		up.close();
		peer.out.writeUTF("file:::back.jpg");
		waitFor(() -> lastLine(chat).equals("상대방: 사진을 전송했습니다."));
		// Photos come from the login's file server, not the chat server.
		ChatSocket.serverHost = "127.0.0.2";
		// The viewer opens from the row view that the adapter builds for the newest message.
		chat.adapter.getView(chat.messages.size() - 1, null, null).findViewById(R.id.fileview).performClick();
		ChatPhotoActivity viewer = next(chat, ChatPhotoActivity.class);
		waitFor(() -> viewer.photoBitmap != null);
		// serverHost is static, so it is put back for the save step and for later tests.
		ChatSocket.serverHost = StandInServer.HOST;
		viewer.saveButton.performClick();
		byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ZulTalk/back.jpg").toPath());
		// FF D8 is the JPEG start-of-image marker, so the saved file begins as a JPEG.
		assertEquals((byte) 0xFF, saved[0]);
		assertEquals((byte) 0xD8, saved[1]);

		// A pause while the shown photo is on its way leaves the viewer without a crash.
		ActivityController<ChatPhotoActivity> again = Robolectric.buildActivity(ChatPhotoActivity.class, new Intent().putExtra("filename", "back.jpg")).create().start().resume();
		// Waits up to about 20 seconds until the viewer's handler holds a message with what 0,
		// then pauses while that message is still queued.
		for (int i = 0; i < 400 && !again.get().uiHandler.hasMessages(0); i++) {
			Thread.sleep(50);
		}
		again.pause();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wakes the chats' ping threads as their 4 minutes would, then counts those still pinging. */
	static int pingThreads() throws Exception {
		// Interrupting every ping thread cuts its wait short; the 500 ms sleep gives threads that
		// should stop time to end before the count.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ChatActivity.PingThread) {
				t.interrupt();
			}
		}
		Thread.sleep(500);
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ChatActivity.PingThread).count();
	}

	@Test
	public void aPausedChatPingsFromOneThreadUntilResumed() throws Exception {
		ChatActivity chat = chat("chat-ping", 5, 8);
		Instrumentation app = InstrumentationRegistry.getInstrumentation();
		// Ping threads left in this process by earlier tests are counted first, so only this
		// chat's thread is compared.
		int others = pingThreads();
		app.callActivityOnPause(chat);
		app.callActivityOnResume(chat);
		// Pause, resume and a second pause must leave exactly one extra pinging thread, not two.
		app.callActivityOnPause(chat);
		assertEquals(others + 1, pingThreads());
		app.callActivityOnResume(chat);
		// Resuming stops the chat's ping thread, so the count drops back.
		assertEquals(others, pingThreads());
	}

	@Test
	public void afterAnAcceptedChatTheListShowsTheNextRequest() throws Exception {
		ChatListActivity list = roomList("chat-again", 6, 3);
		ChatActivity chat = accept(list);
		// Leaving the chat asks for confirmation; the peer then receives F and leaves with f:::.
		chat.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		peer.read("F");
		peer.out.writeUTF("f:::");
		// Resuming the list reloads it, so the peer's row comes back and a second request can be
		// accepted.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		waitFor(() -> list.matchRow.getChildCount() == 2);
		accept(list);
	}

	@Test
	public void roomEntryRefusals() throws Exception {
		// Spinner position 0 means no region is chosen, which the first click reports.
		ChatEnterActivity screen = enterScreen("chat-refused", 0);
		screen.enterbutton.performClick();
		assertEquals("지역을 선택하세요.", ShadowToast.getTextOfLatestToast());
		screen.localspinner.setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		screen.enterbutton.performClick();
		assertEquals("채팅방을 선택하세요.", ShadowToast.getTextOfLatestToast());
		pickFirstRoom(screen);
		screen.enterbutton.performClick();
		// This refusal is checked right after the click, with no wait, so it comes from the app
		// and not from the server.
		assertEquals("여자만 입장가능한 방입니다.", ShadowToast.getTextOfLatestToast());

		// The server refuses too: the other gender, a wrong key, a full room.
		Peer woman = new Peer("chat-refused-peer", "여");
		// The peer is a woman asking for a room for men only, which the server refuses.
		assertEquals("MSG:::남자만 입장가능한 방입니다.", woman.enter(15, woman.user.token));
		assertEquals("MSG:::인증에 실패하였습니다.", woman.enter(16, "another key"));
		// With capacity 1 the peer alone fills the region's first room; capacity is static, so
		// finally restores it.
		ChatActions.capacity = 1;
		try {
			assertEquals("WELCOME:::제주1", woman.enter(6, woman.user.token));
			screen.localspinner.setSelection(13);
			shadowOf(Looper.getMainLooper()).idle();
			pickFirstRoom(screen);
			screen.enterbutton.performClick();
			waitFor(() -> "제주1방 정원이 다 찼습니다.".equals(ShadowToast.getTextOfLatestToast()));
			// After the full-room refusal the enter button is clickable again.
			assertTrue(screen.enterbutton.isClickable());
		} finally {
			ChatActions.capacity = 30;
		}
	}
}
