/*
 * Exercises AroundActivity against the in-JVM server, one member per device id, placing test
 * members at their own coordinates so rows from other tests do not disturb the ordering checks.
 * load() clicks a view and then polls until the latest dialog, the list task's progress dialog, is
 * dismissed. adapter() unwraps the HeaderViewListAdapter the header and footer force around the
 * list adapter, and ids() and row() read items and fresh row views from it. The tests cover
 * category order and row contents, paging with a failed page retried, and the row button sending a
 * memo.
 */
package kr.co.lanvivia.zultalks.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.around.adapter.AroundAdapter;
import kr.co.lanvivia.zultalks.around.model.AroundItem;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class AroundActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void categoriesListTheMembersNearestOrLastSeenFirst() throws Exception {
		// Each test calls start() itself, before signing in, so AppConfig is filled afresh from
		// the notice.
		TestServer.start();
		// In Busan, away from the other tests' members.
		AppConfig.latitude = 35.18;
		AppConfig.longitude = 129.08;
		User me = TestServer.signIn(app, "around-me", "나나", "여", 25);
		User far = TestServer.member("around-far", "먼이", "여", 30);
		User near = TestServer.member("around-near", "가까이", "여", 22);
		User man = TestServer.member("around-man", "철수", "남", 28);
		// 0.2 degrees of latitude is about 22 km and 0.01 degrees about 1.1 km, which the near row
		// shows as "1km".
		far.latitude += 0.2;
		near.latitude += 0.01;
		// Three hours against five minutes ago gives the recent list its order and the "5분 전 접속"
		// line checked below.
		far.lastAccess = System.currentTimeMillis() - 3 * 3600000;
		near.lastAccess = System.currentTimeMillis() - 5 * 60000;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40x40 PNG is enough as photo bytes; with a code and the confirmed flag the row
		// can show it.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		near.photo = png.toByteArray();
		near.photoCode = "a1";
		near.photoConfirmed = true;

		// Passing null clicks nothing and only waits for the first list load.
		AroundActivity activity = load(Robolectric.buildActivity(AroundActivity.class).setup().get(), null);
		List<String> ids = ids(activity);
		assertTrue(ids.indexOf(me.id) < ids.indexOf(near.id) && ids.indexOf(near.id) < ids.indexOf(far.id));
		// The first list holds only the female members; the male member appears once
		// category_near_m is chosen below.
		assertFalse(ids.contains(man.id));
		View row = row(activity, ids.indexOf(near.id));
		assertEquals("가까이 (여22세)", text(row, R.id.profile_tv));
		assertEquals("안녕하세요 가까이", text(row, R.id.intro_tv));
		assertEquals("1km", text(row, R.id.distance_tv));
		// The signed-in member's own row labels its button "나" and attaches no click listener, so
		// it offers no memo.
		Button mine = (Button) row(activity, ids.indexOf(me.id)).findViewById(R.id.action_btn);
		assertEquals("나", mine.getText().toString());
		assertFalse(mine.hasOnClickListeners());
		// A confirmed photo opens the viewer once its thumbnail has loaded.
		View photo = row.findViewById(R.id.photo_iv);
		// The click listener is only attached after the thumbnail has loaded, so this polls up to
		// 500 times at 20 ms, about 10 seconds.
		for (int i = 0; i < 500 && !photo.hasOnClickListeners(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		photo.performClick();
		assertEquals(AppConfig.profileImgUrl + "id=" + near.id + "&code=a1", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		// The same row reused for a member without a photo opens nothing.
		adapter(activity).getView(ids.indexOf(far.id), row, (ListView) activity.findViewById(R.id.around_lv));
		photo.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Far was seen before near; the recent list says when.
		load(activity, R.id.category_recent_f);
		ids = ids(activity);
		assertTrue(ids.indexOf(me.id) < ids.indexOf(near.id) && ids.indexOf(near.id) < ids.indexOf(far.id));
		assertEquals("안녕하세요 가까이\n5분 전 접속", text(row(activity, ids.indexOf(near.id)), R.id.intro_tv));
		// Choosing a category stores its key in the session, here "recentF".
		assertEquals("recentF", UserSession.getInstance(app).getLastCategory());

		load(activity, R.id.category_near_m);
		assertTrue(ids(activity).contains(man.id));
		for (AroundItem item : adapter(activity).getItems()) {
			assertEquals("남", item.gender);
		}
	}

	@Test
	public void pagesRetriesAFailedPageAndNeedsAPosition() throws Exception {
		TestServer.start();
		TestServer.signIn(app, "pager-me", "페이지", "남", 40);
		// With 101 other members plus the signed-in one the list runs past the first page of 100,
		// so the "more" button stays visible.
		for (int i = 0; i < 101; i++) {
			TestServer.member("pager-" + i, "남" + i, "남", 20 + i % 30);
		}
		UserSession.getInstance(app).saveCategory("recentM");
		AroundActivity activity = load(Robolectric.buildActivity(AroundActivity.class).setup().get(), null);
		Button more = (Button) activity.findViewById(R.id.footer_btn);
		TextView header = (TextView) activity.findViewById(R.id.header_tv);
		assertEquals(100, adapter(activity).getCount());
		assertEquals(View.VISIBLE, more.getVisibility());

		// A failed "more" keeps the rows; the retry text asks for the same page.
		String site = AppConfig.siteUrl;
		// Nothing listens on port 1, so the next page's request fails at once.
		AppConfig.siteUrl = "http://127.0.0.1:1/";
		load(activity, R.id.footer_btn);
		assertTrue(header.getText().toString().contains("[다시 시도하기]"));
		assertEquals(100, adapter(activity).getCount());
		AppConfig.siteUrl = site;
		load(activity, R.id.header_tv);
		int count = adapter(activity).getCount();
		// Other tests' male members may also be listed, hence a range rather than 102; the set
		// size equal to the count shows the retried page added no duplicates.
		assertTrue(count > 100 && count < 200);
		assertEquals(count, new HashSet<String>(ids(activity)).size());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(View.GONE, header.getVisibility());

		// A latitude of 0 is taken as no position: the near list then loads nothing and the header
		// reports it, so one idle suffices and no dialog wait is needed.
		AppConfig.latitude = 0;
		activity.findViewById(R.id.category_near_m).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, adapter(activity).getCount());
		assertTrue(header.getText().toString().contains("위치정보를 받아오지 못하였습니다"));
	}

	@Test
	public void theRowButtonWritesAMemoThatReachesTheMember() throws Exception {
		TestServer.start();
		// In Daegu, away from the other tests' members.
		AppConfig.latitude = 35.87;
		User me = TestServer.signIn(app, "around-memo-me", "보내미", "남", 33);
		User her = TestServer.member("around-memo-her", "받으미", "여", 27);
		AroundActivity activity = load(Robolectric.buildActivity(AroundActivity.class).setup().get(), null);
		// The row button opens the memo dialog that writeMemo then fills and sends.
		row(activity, ids(activity).indexOf(her.id)).findViewById(R.id.action_btn).performClick();
		assertEquals("안녕하세요", TestServer.writeMemo(app, me, her, "안녕하세요"));
	}

	/** Clicks the view (if any) and waits until the list task's progress dialog is gone. */
	private AroundActivity load(AroundActivity activity, Integer click) throws Exception {
		if (click != null) {
			activity.findViewById(click).performClick();
		}
		// Assumes a dialog has been shown; the loop polls up to 500 times at 20 ms and the
		// assertion fails if it is still showing.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	private AroundAdapter adapter(AroundActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.around_lv);
		// The ListView's adapter is a HeaderViewListAdapter because of the header and footer
		// views, so the AroundAdapter is its wrapped adapter.
		return (AroundAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private List<String> ids(AroundActivity activity) {
		List<String> ids = new ArrayList<String>();
		for (AroundItem item : adapter(activity).getItems()) {
			ids.add(item.userId);
		}
		return ids;
	}

	private View row(AroundActivity activity, int position) {
		// A null convertView makes getView inflate a new row each call; only the explicit
		// rebinding in the first test reuses one.
		return adapter(activity).getView(position, null, (ListView) activity.findViewById(R.id.around_lv));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
