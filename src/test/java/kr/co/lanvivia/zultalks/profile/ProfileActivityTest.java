/*
 * Robolectric tests of the profile form and the photo viewer against TestServer: each test signs
 * in its own account, fills or inspects the screen, then checks both UserSession and the server's
 * User. Network work ends on another thread, so waitFor sleeps and idles the main looper until a
 * condition holds. The form is reached either directly through open with an action extra or, in
 * the edit test, through the tab host, the More page's WebView and the link it holds. Photo tests
 * build PNG images with java.awt and read them back through the profile image URL.
 */
package kr.co.lanvivia.zultalks.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.StartApp;
import kr.co.lanvivia.zultalks.TabHostShadow;
import kr.co.lanvivia.zultalks.TestServer;
import kr.co.lanvivia.zultalks.common.PhotoActivity;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;
import kr.co.lanvivia.zultalks.ui.MainActivity;
import standin.User;

/**
 * TabHostShadow is installed so that the tab host built by the start flow can be clicked through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ProfileActivityTest {

	/**
	 * Application context used for sign-in, the session and the cache directory.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Checks before each 50 ms sleep, so a condition that already holds returns at once; after 200
	 * rounds, about ten seconds, the last assert fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The action extra picks the mode: "first" for the first run; null leaves the extra empty, as
	 * the edit link also does.
	 */
	private static ProfileActivity open(String action) {
		return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("action", action)).setup().get();
	}

	/** Fills the form (age as the spinner position: 6 is 25) and submits it. */
	private static void submit(ProfileActivity activity, String nickname, int sexId, int agePosition, String intro) {
		((EditText) activity.findViewById(R.id.nickname_et)).setText(nickname);
		((RadioGroup) activity.findViewById(R.id.sex_rg)).check(sexId);
		((Spinner) activity.findViewById(R.id.age_sp)).setSelection(agePosition);
		((EditText) activity.findViewById(R.id.intro_et)).setText(intro);
		// Clicking confirm validates at once; any request it starts answers later on the main
		// looper.
		activity.findViewById(R.id.confirm_btn).performClick();
	}

	/**
	 * An all-black image of the given size, encoded as PNG bytes.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Reads the horizontal scale from the view's 3x3 image matrix, which tracks fit and zoom.
	 */
	private static float scaleOf(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** A touch of one finger, or two fingers at distance*2 apart. */
	private static MotionEvent touch(int step, int action, float distance, boolean two) {
		// Pointer 0 sits at x = 160 - distance and pointer 1 at 160 + distance, both at y = 200,
		// so two fingers with distance 100 are 200 px apart.
		int n = two ? 2 : 1;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 160 + (i == 0 ? -distance : distance);
			at[i].y = 200;
		}
		// The event time grows by 20 ms per step from a down time of 0; the trailing arguments are
		// meta and button state, x and y precision, device, edge flags, source and flags.
		return MotionEvent.obtain(0, 20 * step, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void firstRunSavesTheProfileWithARegionAndOpensMain() throws Exception {
		User user = TestServer.signIn(context, "profile-first", "", "", 0);
		// Clears the region so the saved value comes from this flow.
		UserSession.getInstance(context).setRegion("");
		ProfileActivity activity = open("first");
		assertEquals(View.GONE, activity.findViewById(R.id.profile_photo_fl).getVisibility());
		activity.findViewById(R.id.close_iv).performClick();
		// The first-run screen cannot be closed before the profile is saved.
		assertFalse(activity.isFinishing());

		// No gender saved yet: either may be chosen.
		waitFor(() -> activity.findViewById(R.id.sex_rg).isEnabled());
		submit(activity, "새내기", R.id.sex_f_rb, 6, "반가워요");
		waitFor(activity::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		UserSession session = UserSession.getInstance(context);
		// The region was empty before submitting and is "서울" after it.
		assertEquals("서울", session.getRegion());
		assertEquals(25, session.getAge());
		assertEquals("여", session.getGender());
		assertEquals("새내기", user.nickname);
		assertEquals("여", user.gender);
		// Position 6 stands for 25, so the server stores the birth year of a 25-year-old.
		assertEquals(ActivityHelper.toBirthYear(25), user.birthYear);
	}

	@Test
	public void editShowsTheSavedProfileAndSavesTheChanges() throws Exception {
		User user = TestServer.signIn(context, "profile-edit", "수정전", "남", 30);
		UserSession session = UserSession.getInstance(context);
		session.setPushSound(false);
		// As the user gets there: the start, tab 5's More page, its "프로필 설정" link.
		StartApp.device("profile-edit");
		session.setTermsAgreed(true);
		session.setPermissionAgreed(true);
		// Terms and permissions are already agreed, so the launch goes straight to the tab host.
		TabHost tabs = (TabHost) StartApp.launch().findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(5).performClick();
		// Builds the activity of the current tab's content intent, which is the More page.
		Activity more = StartApp.open(shadowOf(Shadow.<ShadowTabHost>extract(tabs).getCurrentTabSpec()).getContentAsIntent());
		WebView web = (WebView) more.findViewById(R.id.more_wv);
		// The page is downloaded from the URL the WebView last loaded, outside the WebView.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		// Captures the href of the anchor whose text is "프로필 설정".
		Matcher link = Pattern.compile("href=\"([^\"]*)\">프로필 설정<").matcher(page);
		assertTrue(link.find());
		// Handing the link to the WebViewClient starts the next activity, which is read below.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		Intent edit = shadowOf(more).getNextStartedActivity();
		assertNull(edit.getStringExtra("action"));
		assertTrue(edit.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The browsable intent resolves through the manifest to ProfileActivity.
		assertEquals(ProfileActivity.class.getName(), context.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_photo_fl).getVisibility());
		assertEquals("수정전", ((EditText) activity.findViewById(R.id.nickname_et)).getText().toString());
		assertEquals(R.id.sex_m_rb, ((RadioGroup) activity.findViewById(R.id.sex_rg)).getCheckedRadioButtonId());
		assertEquals("30", ((Spinner) activity.findViewById(R.id.age_sp)).getSelectedItem());
		// The intro is the one the server holds for this account.
		assertEquals("안녕하세요 수정전", ((EditText) activity.findViewById(R.id.intro_et)).getText().toString());
		assertFalse(((CheckBox) activity.findViewById(R.id.push_sound_cb)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.push_vibe_cb)).isChecked());

		submit(activity, "수정후", R.id.sex_m_rb, 6, "바뀐 소개");
		waitFor(activity::isFinishing);
		assertEquals("프로필을 수정하였습니다.", ShadowToast.getTextOfLatestToast());
		// Editing finishes with a toast and does not start MainActivity as the first run does.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("수정후", session.getNickname());
		assertEquals(25, session.getAge());
		assertEquals("바뀐 소개", session.getIntro());
		assertEquals("수정후", user.nickname);
		assertEquals("바뀐 소개", user.intro);
		assertEquals(ActivityHelper.toBirthYear(25), user.birthYear);
	}

	@Test
	public void eachWrongFieldShowsItsMessageAndSendsNothing() throws Exception {
		User user = TestServer.signIn(context, "profile-check", "검사", "남", 30);
		ProfileActivity activity = open(null);
		String[][] cases = {
				{"", "M", "6", "소개", "닉네임을 입력해 주세요."},
				{"가", "M", "6", "소개", "닉네임을 2~8자 이내로 입력해 주세요."},
				{"가나다라마바사아자", "M", "6", "소개", "닉네임을 2~8자 이내로 입력해 주세요."},
				{"검사후", "", "6", "소개", "성별을 선택해 주세요."},
				{"검사후", "M", "0", "소개", "나이를 선택해 주세요."},
				{"검사후", "M", "6", "  ", "한줄소개를 입력해주세요."}};
		for (String[] c : cases) {
			// "M" checks the male button; otherwise -1 is passed, which clears the radio group and
			// makes the no-gender case. Position 0 of the age spinner means no age chosen.
			submit(activity, c[0], c[1].equals("M") ? R.id.sex_m_rb : -1, Integer.parseInt(c[2]), c[3]);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// A request would have answered with one more toast.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cases.length, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		// The server still holds the nickname set at sign-in.
		assertEquals("검사", user.nickname);
	}

	@Test
	public void theSavedGenderCannotBeSwitched() throws Exception {
		TestServer.signIn(context, "profile-gender", "고정", "남", 30);
		ProfileActivity activity = open(null);
		RadioGroup sex = activity.findViewById(R.id.sex_rg);
		waitFor(sex::isEnabled);
		// Clicking female is reverted: male stays checked and the toast explains why.
		activity.findViewById(R.id.sex_f_rb).performClick();
		assertEquals(R.id.sex_m_rb, sex.getCheckedRadioButtonId());
		assertEquals("성별은 한번 저장하면 바꿀 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPickedPhotoIsCachedShownUploadedAndServed() throws Exception {
		User user = TestServer.signIn(context, "profile-photo", "사진", "남", 30);
		// A 200x150 all-red PNG in the app cache, picked through a file URI.
		File picked = new File(context.getCacheDir(), "picked.png");
		BufferedImage red = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 150);
		ImageIO.write(red, "png", picked);
		ProfileActivity activity = open(null);
		ImageView photo = activity.findViewById(R.id.profile_photo_iv);
		Drawable placeholder = photo.getDrawable();
		photo.performClick();
		// Tapping the photo starts a pick for a result; the result is answered with the file.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Waits until the progress dialog closes and the placeholder drawable has been replaced.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && photo.getDrawable() != placeholder);

		activity.findViewById(R.id.confirm_btn).performClick();
		waitFor(activity::isFinishing);
		ProfileImageUrl url = new ProfileImageUrl();
		url.build(user.id, user.photoCode);
		BufferedImage full = ImageIO.read(new URL(url.url));
		assertEquals(200, full.getWidth());
		assertEquals(150, full.getHeight());
		assertEquals(Color.RED.getRGB(), full.getRGB(10, 10));
		assertEquals(100, ImageIO.read(new URL(url.url + "&type=thumbNail")).getWidth());
		url.build(user.id, "other");
		// A photo code other than the saved one is not found.
		assertEquals(404, ((HttpURLConnection) new URL(url.url).openConnection()).getResponseCode());

		// Not yet confirmed by the operator: the screen shows its thumbnail with the label.
		ProfileActivity again = open(null);
		// A photo not yet confirmed shows the label and the thumbnail, 100 px wide.
		waitFor(() -> again.findViewById(R.id.profile_photo_confirm_tv).getVisibility() == View.VISIBLE);
		ImageView shown = again.findViewById(R.id.profile_photo_iv);
		waitFor(() -> shown.getDrawable().getIntrinsicWidth() == 100);
	}

	@Test
	public void pushSettingsStayExclusiveAndAreStored() throws Exception {
		TestServer.signIn(context, "profile-push", "알림", "여", 30);
		ProfileActivity activity = open(null);
		CheckBox sound = activity.findViewById(R.id.push_sound_cb);
		CheckBox vibe = activity.findViewById(R.id.push_vibe_cb);
		CheckBox off = activity.findViewById(R.id.push_switch_cb);
		// Ticking the off box clears both sound and vibrate.
		off.performClick();
		assertFalse(sound.isChecked() || vibe.isChecked());
		vibe.performClick();
		// Ticking vibrate clears the off box again.
		assertFalse(off.isChecked());

		UserSession session = UserSession.getInstance(context);
		assertTrue(session.isPushEnabled() && session.isPushVibe() && !session.isPushSound());
		ProfileActivity again = open(null);
		assertTrue(((CheckBox) again.findViewById(R.id.push_vibe_cb)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.push_sound_cb)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.push_switch_cb)).isChecked());
	}

	@Test
	public void photoViewerShowsTheImageOfItsUrlOrSaysWhyNot() throws Exception {
		User user = TestServer.signIn(context, "profile-viewer", "뷰어", "여", 30);
		// A 1000x500 picture under photo code "viewer", served at the URL built below.
		user.photo = png(1000, 500);
		user.photoCode = "viewer";
		ProfileImageUrl url = new ProfileImageUrl();
		url.build(user.id, user.photoCode);
		PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("url", url.url)).setup().get();
		ImageView view = viewer.findViewById(R.id.photoSIV);
		waitFor(() -> view.getDrawable() != null);
		assertEquals(1000, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// Two fingers spreading apart zoom in from the fitted size.
		float fitted = scaleOf(view);
		for (int i = 0; i < 10; i++) {
			// Step 0 puts one finger down; step 1 adds pointer index 1 (ACTION_POINTER_DOWN with
			// the index shifted 8 bits); steps 2 to 9 move. The gap grows by 10 px a step: 210 px
			// at step 1, 290 px at step 9.
			view.onTouchEvent(touch(i, i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE, 100 + 5 * i, i > 0));
		}
		// A spread from 210 to 290 px zooms in, but to less than double the fitted scale.
		assertTrue(scaleOf(view) > fitted && scaleOf(view) < 2 * fitted);

		PhotoActivity none = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		assertEquals("이미지 정보를 불러올 수 없습니다.", ShadowToast.getTextOfLatestToast());
		// Without a url extra the viewer closes straight away.
		assertTrue(none.isFinishing());

		url.build(user.id, "gone");
		// Photo code "gone" has no image on the server, so the load fails and the viewer closes.
		PhotoActivity failed = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("url", url.url)).setup().get();
		waitFor(failed::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("이미지를 불러오는 중 오류가"));
	}
}
