/*
 * Robolectric tests of the talk board: the list with paging and retry, writing with photos and
 * points, a note quoting a talk, deleting and reporting. Talks by other accounts are posted with
 * write, which encrypts the request with the author's token as a second client would; the list is
 * read through the TalkAdapter inside the header-wrapped list adapter. await idles the main looper
 * and polls until a condition holds. Media serves rows of the images table to screens that read
 * the media store.
 */
package kr.co.lanvivia.zultalks.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netlib.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.talk.adapter.TalkAdapter;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import standin.Settings;
import standin.TalkActions;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	/**
	 * me is signed in on the device; other only posts through write or TestServer.
	 */
	private User me, other;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		me = TestServer.signIn(RuntimeEnvironment.getApplication(), "talk-me", "토크나", "남", 25);
		other = TestServer.member("talk-other", "토크너", "여", 30);
	}

	/**
	 * Idles before the first check, so a condition already met after pending looper work returns
	 * without sleeping; 500 rounds of 20 ms give about ten seconds before "timed out".
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** A talk written by a second client, latitude km north of the app's position, with a photo if asked. */
	private static String write(User user, String content, double km, boolean photo) throws Exception {
		// km / 111.195 turns kilometres into degrees of latitude, about 111.195 km a degree, so
		// 3.6 km north adds about 0.0324 degrees to the app's position.
		JSONObject payload = new JSONObject().put("action", "talk").put("actionType", "write").put("content", content)
				.put("latitude", AppConfig.latitude + km / 111.195).put("longitude", AppConfig.longitude);
		HttpConnection con = new HttpConnection(null);
		con.setUrl(AppConfig.siteUrl);
		con.setUsePost(true);
		// The payload is encrypted with the author's token and sent as "v", with the author's id
		// in "t".
		con.addParam("v", AesEncryptor.encode(new AesEncryptor(user.token).encrypt(payload.toString())));
		con.addParam("t", user.id);
		if (photo) {
			// A one-byte file part stands for the photo.
			con.addFile("uploadedfile,a.png", new ByteArrayInputStream(new byte[] {1}));
		}
		con.connect();
		// Returns the server's raw reply.
		return con.getResponse();
	}

	private static TalkAdapter adapterOf(Activity activity) {
		// Header and footer views wrap the list adapter in a HeaderViewListAdapter; the
		// TalkAdapter is unwrapped from it.
		return (TalkAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.talkListView)).getAdapter()).getWrappedAdapter();
	}

	private static View row(Activity activity, int position) {
		// Builds a fresh row view for the position, with no recycled view.
		return adapterOf(activity).getView(position, null, (ListView) activity.findViewById(R.id.talkListView));
	}

	@Test
	public void listShowsNewestFirstPagesOnAndRetriesAFailedLoad() throws Exception {
		write(other, "하나", 0, false);
		// With checkPhotos set, the photo of "둘" waits for its check.
		TalkActions.checkPhotos = true;
		write(other, "둘", 0, true);
		TalkActions.checkPhotos = false;
		write(other, "셋", 3.6, false);
		other.photo = new byte[] {1};
		other.photoConfirmed = true;
		AppConfig.talkPageSize = 2;
		String siteUrl = AppConfig.siteUrl;
		// An address where the first load fails, so the header offers a retry.
		AppConfig.siteUrl = "http://127.0.0.1:1/";
		Activity activity = Robolectric.buildActivity(TalkActivity.class).setup().get();
		final TextView header = activity.findViewById(R.id.header_tv);
		await(() -> header.getText().toString().contains("다시 시도하기"));

		AppConfig.siteUrl = siteUrl;
		header.performClick();
		final TalkAdapter adapter = adapterOf(activity);
		await(() -> adapter.getCount() == 2);
		// The newest talk comes first, so "셋" heads the list.
		assertEquals("셋", adapter.getTalk(0).content);
		assertEquals("둘", adapter.getTalk(1).content);
		assertEquals(View.GONE, header.getVisibility());

		// Rows: the author line with the distance rounded to km; a photo awaiting its check shows
		// the label; the author's confirmed profile photo stands in for a missing photo.
		View first = row(activity, 0);
		// 3.6 km is shown rounded to "4km".
		assertTrue(((TextView) first.findViewById(R.id.info_tv)).getText().toString().endsWith(" 토크너 여30세 4km"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.profile_photo_iv).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.photo_iv).getVisibility());
		View second = row(activity, 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.photo_check_tv).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.photo_iv).getVisibility());

		// "More" goes on until a page comes back short.
		final Button more = activity.findViewById(R.id.footer_btn);
		// Each full page adds two talks, so after n pages the count is 2n; the loop stops when a
		// short page hides the button.
		for (int pages = 1; more.getVisibility() == View.VISIBLE; pages++) {
			final int count = adapter.getCount();
			assertEquals(2 * pages, count);
			more.performClick();
			// Waits for either more rows or the hidden button, as a last empty page adds nothing.
			await(() -> adapter.getCount() > count || more.getVisibility() == View.GONE);
		}
		assertEquals("하나", adapter.getTalk(2).content);
		for (int i = 1; i < adapter.getCount(); i++) {
			// Ids fall strictly down the list, so no talk is repeated.
			assertTrue(Integer.parseInt(adapter.getTalk(i).id) < Integer.parseInt(adapter.getTalk(i - 1).id));
		}
	}

	@Test
	public void writeLoadsTheEarlierTalkSendsThePhotoAndHeadsTheList() throws Exception {
		write(me, "예전 토크", 0, false);
		me.photo = new byte[] {1};
		// A confirmed profile photo lets the show-profile-photo box stay ticked.
		me.photoConfirmed = true;
		Activity list = Robolectric.buildActivity(TalkActivity.class).setup().get();
		list.findViewById(R.id.write_btn).performClick();
		Intent writeIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		final Activity activity = Robolectric.buildActivity(TalkWriteActivity.class, writeIntent).setup().get();
		final EditText content = activity.findViewById(R.id.content_et);
		await(() -> content.getText().toString().equals("예전 토크"));

		// A real image from the app's resources, read by path from the working directory.
		File photo = new File("src/main/res/drawable/empty.png");
		activity.findViewById(R.id.attach_gallery_btn).performClick();
		// Answers the gallery pick with the file's URI.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		content.setText("새 토크 it's");
		((CheckBox) activity.findViewById(R.id.show_profile_photo_yn_cb)).setChecked(true);
		// During the talk event the first talk earns its points.
		int points = me.points;
		// A static flag, so it is set back as soon as the post is done.
		Settings.talkEvent = true;
		activity.findViewById(R.id.submit_btn).performClick();
		await(() -> activity.isFinishing());
		Settings.talkEvent = false;
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The balance the app holds matches the server's after the bonus.
		assertEquals(me.points, ChatSocket.points);
		assertEquals(points + Settings.talkEventPoint, me.points);

		shadowOf(list).receiveResult(writeIntent, Activity.RESULT_OK, null);
		final TalkAdapter adapter = adapterOf(list);
		// A result of OK makes the list reload, with the new talk first.
		await(() -> adapter.getCount() > 0 && adapter.getTalk(0).content.equals("새 토크 it's"));
		Talk talk = adapter.getTalk(0);
		assertEquals("Y", talk.photoFlag);
		assertEquals("Y", talk.profileFlag);
		// The photo served for the talk has the same bytes as the file sent.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(talk.getPhotoUrl()).openStream().readAllBytes());

		// The row shows the photo; once it has loaded, a tap opens it.
		final View photoView = row(list, 0).findViewById(R.id.photo_iv);
		assertEquals(View.VISIBLE, photoView.getVisibility());
		// The click listener is set only once the photo has loaded, so the tap waits for it.
		await(() -> photoView.hasOnClickListeners());
		photoView.performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(talk.getPhotoUrl(), opened.getStringExtra("url"));
	}

	@Test
	public void writeRefusesEmptyTooLongAndUnfitTextAndAProfilePhotoItLacks() throws Exception {
		User writer = TestServer.signIn(RuntimeEnvironment.getApplication(), "talk-new-writer", "새글", "여", 20);
		final Activity activity = Robolectric.buildActivity(TalkWriteActivity.class).setup().get();
		EditText content = activity.findViewById(R.id.content_et);
		String letters = new String(new char[199]).replace('\0', '가');
		// A quote counts twice: 199 letters and a quote are 201 characters.
		String[][] refused = {{"", "내용의 길이는 1~200자 입니다."}, {letters + "'", "내용의 길이는 1~200자 입니다."}, {"이 시발", "부적합 내용입니다."}};
		for (String[] c : refused) {
			content.setText(c[0]);
			activity.findViewById(R.id.submit_btn).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
		// Without a profile photo the show-profile-photo box is cleared again.
		final CheckBox showProfile = activity.findViewById(R.id.show_profile_photo_yn_cb);
		showProfile.setChecked(true);
		await(() -> !showProfile.isChecked());
		assertEquals("프로필 사진 등록 후에 체크해주세요", ShadowToast.getTextOfLatestToast());

		// The camera shot is the newest image, though the store lists it first.
		File photo = new File("src/main/res/drawable/empty.png");
		// Id 2 is the shot and is listed first; id 1 is an older entry.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY).db.execSQL("insert into images values (2, ?), (1, '/sdcard/old.jpg')", new Object[] {photo.getPath()});
		activity.findViewById(R.id.attach_camera_btn).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		// A refused post shows the server's reason and keeps the screen open.
		String token = writer.token;
		// A token the server does not accept, so the post fails authentication.
		writer.token = "old";
		// 200 letters and no quote, exactly at the limit, so only the token stops it.
		content.setText(letters + "가");
		activity.findViewById(R.id.submit_btn).performClick();
		await(() -> "인증에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		writer.token = token;
		activity.findViewById(R.id.submit_btn).performClick();
		await(() -> activity.isFinishing());
		// The talk list's first entry is the talk just posted.
		String id = new JSONArray(TestServer.send(AppConfig.siteUrl, writer, new JSONObject().put("action", "talk").put("actionType", "list"))).getJSONObject(0).getString("id");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(AppConfig.talkImgUrl + "idx=" + id).openStream().readAllBytes());
	}

	/** A media store that lists its images in the order they were put in. */
	public static class Media extends ContentProvider {
		/**
		 * An in-memory database that lives as long as the provider.
		 */
		public SQLiteDatabase db = SQLiteDatabase.create(null);
		/**
		 * Only _id and _data, the columns the image lookups read.
		 */
		public boolean onCreate() { db.execSQL("create table images (_id integer, _data text)"); return true; }
		/**
		 * Ignores the URI and passes columns, selection and any sort order to SQLite as they are.
		 */
		public Cursor query(Uri u, String[] c, String w, String[] a, String order) { return db.query("images", c, w, a, null, null, order); }
		/**
		 * The other operations do nothing: no type, no insert, nothing deleted or updated.
		 */
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String w, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
	}

	@Test
	public void aMemoToAnotherAuthorQuotesTheTalk() throws Exception {
		write(other, "같이 걸어요", 0, false);
		Activity activity = Robolectric.buildActivity(TalkActivity.class).setup().get();
		final TalkAdapter adapter = adapterOf(activity);
		await(() -> adapter.getCount() > 0);
		View row = row(activity, 0);
		String info = ((TextView) row.findViewById(R.id.info_tv)).getText().toString();
		// A talk at the app's own position shows "0km".
		assertTrue(info.endsWith(" 토크너 여30세 0km"));
		row.findViewById(R.id.action_btn).performClick();
		assertEquals("#" + adapter.getTalk(0).id + "\n내용: 같이 걸어요\n작성자: " + info + "\n반가워요",
				TestServer.writeMemo(activity, me, other, "반가워요"));
	}

	@Test
	public void deleteTakesOnlyTheOwnTalkAndReportRecordsTheReason() throws Exception {
		write(other, "남의 토크", 0, false);
		write(me, "내 토크", 0, false);
		Activity activity = Robolectric.buildActivity(TalkActivity.class).setup().get();
		final TalkAdapter adapter = adapterOf(activity);
		await(() -> adapter.getCount() > 1);
		// The own talk was written last, so it is first in the list.
		final String mine = adapter.getTalk(0).id;
		final int count = adapter.getCount();
		Button action = row(activity, 0).findViewById(R.id.action_btn);
		assertEquals("삭제", action.getText().toString());
		action.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> adapter.getCount() == count - 1);
		assertEquals("게시물을 삭제하였습니다.", ShadowToast.getTextOfLatestToast());

		Talk others = adapter.getTalk(0);
		assertEquals("남의 토크", others.content);
		assertEquals("쪽지쓰기", ((Button) row(activity, 0).findViewById(R.id.action_btn)).getText().toString());
		JSONObject delete = new JSONObject().put("action", "talk").put("actionType", "delete");
		// put replaces idx in the same object, so the second send asks for the own talk, already
		// deleted.
		assertEquals("본인의 게시물만 삭제할 수 있습니다.", new JSONObject(TestServer.send(AppConfig.siteUrl, me, delete.put("idx", others.id))).getString("msg"));
		assertEquals("존재하지 않는 게시물입니다.", new JSONObject(TestServer.send(AppConfig.siteUrl, me, delete.put("idx", mine))).getString("msg"));

		// A long press on another's talk asks the reason; the server refuses an empty one.
		ListView listView = activity.findViewById(R.id.talkListView);
		final int reports = TalkActions.reports.size();
		for (String reason : new String[] {"", "욕설 & 광고"}) {
			// Long-pressing list position 1 reports the other's talk; true means the press was
			// handled.
			assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 0));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(ask).getView()).setText(reason);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The empty reason gets the refusal toast; only the second reason is recorded.
			final String toast = reason.isEmpty() ? "신고 사유를 입력해주세요." : "게시물을 신고하였습니다.";
			await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		}
		// Only one report was added, the one with a reason.
		assertEquals(reports + 1, TalkActions.reports.size());
		JSONObject report = TalkActions.reports.get(reports);
		// The report carries the talk id, the reporter, the talk's text and the reason as typed.
		assertEquals(others.id, report.get("idx").toString());
		assertEquals(me.id, report.getString("userid"));
		assertEquals("남의 토크", report.getString("content"));
		assertEquals("욕설 & 광고", report.getString("reason"));
	}
}
