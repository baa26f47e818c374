/*
 * Tests the market list and write screens against the in-JVM server, started fresh before each
 * test. Posts are written straight to the server as other members through write(), which builds
 * the nickname the way the app does. Activities are built with Robolectric, and waitFor() polls a
 * condition while idling the main looper, failing after about ten seconds. Child screens are run
 * by hand: openWrite() builds the write activity from the intent the list started, and
 * returnResult() hands its result back to the list.
 */
package kr.co.lanvivia.zultalks.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.market.adapter.MarketAdapter;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
	/**
	 * Every test signs in with its own device id, so their members and posts stay apart on the
	 * shared server.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@Test
	public void listShowsTheServersPostsByCategoryAPageAtATime() throws Exception {
		TestServer.signIn(context, "market-list-a", "에이", "남", 25);
		User b = TestServer.member("market-list-b", "비", "여", 30);
		User c = TestServer.member("market-list-c", "씨", "남", 40);
		write(b, "game", "게임기 팝니다");
		write(b, "book", "소설책 팝니다");
		write(c, "book", "교재 팝니다");
		// A page size of 2 splits the three posts over two pages, and an unknown saved category
		// lists posts of every category, newest first.
		AppConfig.marketPageSize = 2;
		UserSession.getInstance(context).setMarketCategory("nope");

		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		MarketAdapter adapter = adapter(market);
		waitFor(() -> adapter.getCount() == 2);
		View row = row(market, 0);
		assertEquals("교재 팝니다", text(row, R.id.content_tv));
		// The info line shows writer gender, age, nickname, the category label and a distance of
		// 0km, since write() posts at AppConfig's own position.
		assertEquals("[남40세]씨 도서 0km", text(row, R.id.info_tv));
		assertEquals("쪽지쓰기", text(row, R.id.action_btn));
		assertEquals(View.VISIBLE, market.findViewById(R.id.footer_btn).getVisibility());

		// The footer loads the next page, whose only post is the oldest one, appended at index 2.
		market.findViewById(R.id.footer_btn).performClick();
		waitFor(() -> adapter.getCount() > 2);
		assertEquals("게임기 팝니다", adapter.getItems().get(2).content);

		market.findViewById(R.id.category_game_btn).performClick();
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("게임기 팝니다", adapter.getItems().get(0).content);
		// A single game post is fewer than the page size, so the footer hides, and the chosen
		// category is saved in the session.
		assertEquals(View.GONE, market.findViewById(R.id.footer_btn).getVisibility());
		assertEquals("game", UserSession.getInstance(context).getMarketCategory());

		// A failed load offers a retry in the header; tapping it loads again.
		String url = AppConfig.mobileUrl;
		// Nothing listens on port 1, so the book load fails and the header offers a retry; the
		// real URL is restored before the retry tap.
		AppConfig.mobileUrl = "http://127.0.0.1:1/";
		market.findViewById(R.id.category_book_btn).performClick();
		TextView header = market.findViewById(R.id.header_tv);
		waitFor(() -> header.getText().toString().contains("다시 시도하기"));
		AppConfig.mobileUrl = url;
		header.performClick();
		waitFor(() -> adapter.getCount() == 2 && header.getVisibility() == View.GONE);
		assertEquals("교재 팝니다", adapter.getItems().get(0).content);
	}

	@Test
	public void writeAddsThePostAndWritingAgainEditsItWithAPhoto() throws Exception {
		TestServer.signIn(context, "market-write-a", "에이", "남", 25);
		UserSession.getInstance(context).setMarketCategory("living");
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		MarketAdapter adapter = adapter(market);
		TextView header = market.findViewById(R.id.header_tv);
		// An empty category ends with this header text, which marks the first load as done.
		waitFor(() -> header.getText().toString().equals("게시물이 존재하지 않습니다."));

		MarketWriteActivity write = openWrite(market);
		((TextView) write.findViewById(R.id.et_talk)).setText("의자 팝니다");
		write.findViewById(R.id.bt_send).performClick();
		// The write screen finishes only after a successful send, so finishing serves as the
		// success signal.
		waitFor(write::isFinishing);
		assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast());
		// Without handing the result back the list would not reload and the new post would never
		// appear.
		returnResult(market, write);
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("의자 팝니다", adapter.getItems().get(0).content);
		assertEquals(View.GONE, row(market, 0).findViewById(R.id.photo_iv).getVisibility());

		// Writing again in the category loads the earlier post and edits it, here with a photo.
		write = openWrite(market);
		TextView content = write.findViewById(R.id.et_talk);
		// The earlier post in the category is fetched asynchronously into the same field, so the
		// test waits for its text.
		waitFor(() -> content.getText().toString().equals("의자 팝니다"));
		write.findViewById(R.id.bt_gallery).performClick();
		File photo = File.createTempFile("market", ".png");
		// A real image file copied to a temp path stands in the gallery's answer; receiveResult
		// feeds its file URI to the write screen's pending request.
		Files.copy(new File("src/main/res/drawable/empty.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals("사진첨부: 첨부됨", text(write.getWindow().getDecorView(), R.id.tv_attach));
		content.setText("의자 싸게 팝니다");
		write.findViewById(R.id.bt_send).performClick();
		waitFor(write::isFinishing);
		assertEquals("수정되었습니다.", ShadowToast.getTextOfLatestToast());
		returnResult(market, write);
		waitFor(() -> adapter.getCount() == 1 && adapter.getItems().get(0).content.equals("의자 싸게 팝니다"));

		// The row shows the photo; a tap opens it.
		View photoView = row(market, 0).findViewById(R.id.photo_iv);
		waitFor(() -> photoView.hasOnClickListeners());
		photoView.performClick();
		Intent opened = shadowOf(market).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), opened.getComponent().getClassName());
		// The viewer URL is marketImgUrl followed by "name=" and the stored photo name of the
		// post.
		assertEquals(AppConfig.marketImgUrl + "name=" + adapter.getItems().get(0).photo, opened.getStringExtra("url"));
	}

	@Test
	public void deleteAsksThenRemovesTheOwnPostOnTheServerAndInTheList() throws Exception {
		User me = TestServer.signIn(context, "market-delete-a", "에이", "남", 25);
		User b = TestServer.member("market-delete-b", "비", "여", 30);
		write(me, "beauty", "화장품 팝니다");
		write(b, "beauty", "향수 팝니다");
		UserSession.getInstance(context).setMarketCategory("beauty");
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		MarketAdapter adapter = adapter(market);
		waitFor(() -> adapter.getCount() == 2);
		// b wrote last, so b's post is first; only the own post, at index 1, gets the delete
		// button.
		assertEquals("쪽지쓰기", text(row(market, 0), R.id.action_btn));
		View own = row(market, 1);
		assertEquals("삭제", text(own, R.id.action_btn));

		own.findViewById(R.id.action_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Deletion happens only after the confirmation dialog's positive button.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("게시물을 삭제하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("향수 팝니다", adapter.getItems().get(0).content);
		// Listing the category as b, straight from the server, proves the post was deleted there
		// and not only in the adapter.
		JSONArray left = new JSONArray(TestServer.send(AppConfig.mobileUrl, b, new JSONObject().put("action", "market")
				.put("actionType", "list").put("category", "beauty").put("offset", 0).put("count", 10)));
		assertEquals(1, left.length());
	}

	@Test
	public void theRowButtonWritesAMemoThatReachesTheWriter() throws Exception {
		User me = TestServer.signIn(context, "market-memo-a", "에이", "남", 25);
		User b = TestServer.member("market-memo-b", "비", "여", 30);
		write(b, "coupon", "쿠폰 팝니다");
		UserSession.getInstance(context).setMarketCategory("coupon");
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		waitFor(() -> adapter(market).getCount() == 1);
		row(market, 0).findViewById(R.id.action_btn).performClick();
		assertEquals("살게요", TestServer.writeMemo(context, me, b, "살게요"));
	}

	@Test
	public void writeRefusesBadTextAndUsersWhoMayNotWrite() throws Exception {
		TestServer.signIn(context, "market-check-a", "에이", "남", 25);
		MarketWriteActivity write = Robolectric.buildActivity(MarketWriteActivity.class, new Intent().putExtra("category", "etc")).setup().get();
		TextView content = write.findViewById(R.id.et_talk);
		// Each case must be refused by a toast before any progress dialog shows; the second is 2 +
		// 197 = 199 typed characters, yet it still fails the 1 to 200 rule.
		String[][] cases = {{"", "내용의 길이는 1~200자 입니다."}, {"'".repeat(2) + "a".repeat(197), "내용의 길이는 1~200자 입니다."}, {"이 시발", "부적합 내용입니다."}};
		for (String[] check : cases) {
			content.setText(check[0]);
			write.findViewById(R.id.bt_send).performClick();
			assertEquals(check[1], ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		}

		// Without the pattern the server refuses the text and the screen stays open.
		Pattern pattern = ChatSocket.messagePattern;
		// With the pattern cleared the text reaches the server, which refuses it with the same
		// toast, and the screen must stay open; the pattern is restored afterwards.
		ChatSocket.messagePattern = null;
		ShadowToast.reset();
		content.setText("이 씨발");
		write.findViewById(R.id.bt_send).performClick();
		waitFor(() -> "부적합 내용입니다.".equals(ShadowToast.getTextOfLatestToast()));
		ChatSocket.messagePattern = pattern;
		assertFalse(write.isFinishing());

		// With state "noe" the screen finishes at once and names the restriction's end date; with
		// "nok" it finishes as not logged in.
		ChatSocket.connectionState = "noe";
		ChatSocket.restrictedUntil = "2030-01-01";
		assertTrue(Robolectric.buildActivity(MarketWriteActivity.class).setup().get().isFinishing());
		assertEquals("일시적으로 이용이 제한되었습니다.(2030-01-01까지)", ShadowToast.getTextOfLatestToast());
		ChatSocket.connectionState = "nok";
		assertTrue(Robolectric.buildActivity(MarketWriteActivity.class).setup().get().isFinishing());
		assertEquals("로그인 되지 않았습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSendThatFailsSaysSoAndKeepsTheScreenOpen() throws Exception {
		User me = TestServer.signIn(context, "market-fail-a", "에이", "남", 25);
		MarketWriteActivity write = Robolectric.buildActivity(MarketWriteActivity.class, new Intent().putExtra("category", "etc")).setup().get();
		((TextView) write.findViewById(R.id.et_talk)).setText("의자 팝니다");
		String token = me.token;
		// A refused session, no server, then a photo that is gone by the time it is sent.
		for (int i = 0; i < 3; i++) {
			// Each pass exercises one failure: pass 0 changes the server's token for this member
			// so the app's session token is refused, pass 1 points the screen at a closed port,
			// and pass 2 attaches a file that does not exist.
			me.token = i == 0 ? "old" : token;
			write.serverUrl = i == 1 ? "http://127.0.0.1:1/" : AppConfig.mobileUrl;
			if (i == 2) {
				write.findViewById(R.id.bt_gallery).performClick();
				shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("gone.png"))));
			}
			ShadowToast.reset();
			write.findViewById(R.id.bt_send).performClick();
			String toast = i == 0 ? "인증에 실패하였습니다." : "게시물 등록 중 오류가 발생하였습니다.";
			// Only the first failure has its own authentication toast; the others share the
			// generic send error, and the progress dialog must be gone before the screen is
			// checked.
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(write.isFinishing());
		}
	}

	private static void write(User user, String category, String content) throws Exception {
		// The nickname is formatted as the app builds it, such as "[남25세]에이", with the age taken
		// from the stored birth year.
		String nickname = "[" + user.gender + ActivityHelper.getAge(user.birthYear) + "세]" + user.nickname;
		TestServer.send(AppConfig.mobileUrl, user, new JSONObject().put("action", "market").put("actionType", "write")
				.put("userid", user.id).put("nickname", URLEncoder.encode(nickname, "UTF-8")).put("category", category)
				.put("content", URLEncoder.encode(content, "UTF-8")).put("latitude", AppConfig.latitude).put("longitude", AppConfig.longitude));
	}

	private static MarketWriteActivity openWrite(MarketActivity market) {
		market.findViewById(R.id.write_btn).performClick();
		// Peeking leaves the intent in place, so returnResult can take it again later as the
		// request being answered.
		Intent intent = shadowOf(market).peekNextStartedActivityForResult().intent;
		assertEquals("living", intent.getStringExtra("category"));
		return Robolectric.buildActivity(MarketWriteActivity.class, intent).setup().get();
	}

	private static void returnResult(MarketActivity market, MarketWriteActivity write) {
		// The write screen's result code and intent are passed back against the same request,
		// reaching the list's result handler.
		shadowOf(market).receiveResult(shadowOf(market).getNextStartedActivityForResult().intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
	}

	private static MarketAdapter adapter(MarketActivity market) {
		return (MarketAdapter) ((HeaderViewListAdapter) ((ListView) market.findViewById(R.id.marketListView)).getAdapter()).getWrappedAdapter();
	}

	private static View row(MarketActivity market, int position) {
		ListView list = market.findViewById(R.id.marketListView);
		return adapter(market).getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each time; the
		// closing assertion fails the test if the condition never became true.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
