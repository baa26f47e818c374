/*
 * Shows the user's profile edit screen, fills it from the stored session and the server, and sends
 * the edited profile back. onCreate sets the layout, reads the launch intent into isFirstRun, then
 * initViews wires the widgets, starts the gender lookup and calls loadProfile. A picked photo goes
 * through onActivityResult to loadPickedImage, which saves a PNG copy in the cache directory and
 * records it in the shared profile field. submitProfile validates the inputs and passes them,
 * together with that same profile object, to ProfileUpdateTask; on success the screen closes, and
 * on a first run MainActivity is opened first.
 */
package kr.co.lanvivia.zultalks.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.profile.model.ProfileImageUrl;
import kr.co.lanvivia.zultalks.profile.task.GenderInfoTask;
import kr.co.lanvivia.zultalks.profile.task.ProfileFetchTask;
import kr.co.lanvivia.zultalks.profile.task.ProfileUpdateTask;
import kr.co.lanvivia.zultalks.ui.MainActivity;

public class ProfileActivity extends Activity {

	private Context activityContext = this;
	/**
	 * Obtained while the activity is being constructed, with the activity itself as context;
	 * loadProfile reads it and the push checkboxes write to it immediately, not on submit.
	 */
	private UserSession userPrefs = UserSession.getInstance(activityContext);
	/**
	 * Set true only by readLaunchAction; when true, the close button does nothing, the photo area
	 * and info text are hidden, and a successful submit opens MainActivity.
	 */
	private boolean isFirstRun = false;
	
	private ImageView closeButton;
	private FrameLayout profilePhotoLayout;
	private ImageView profilePhotoImage;
	private TextView profilePhotoConfirmText;
	private EditText nicknameEditText;
	private RadioGroup sexRadioGroup;
	private RadioButton maleRadioButton;
	private RadioButton femaleRadioButton;
	private Spinner ageSpinner;
	private EditText introEditText;
	private CheckBox pushSoundCheckBox;
	private CheckBox pushVibeCheckBox;
	private CheckBox pushSwitchCheckBox;
	private Button confirmButton;
	private TextView profileInfoText;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Decodes to exact target size, caches on disk but not in memory, and applies EXIF
	 * orientation; used for the fetched thumbnail, the picked image and the refreshed preview.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(false)
			.delayBeforeLoading(0)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	
	/**
	 * Stays null until the fetch finds a photo or the user picks one; it is handed to
	 * ProfileUpdateTask even when null.
	 */
	private ProfileImageUrl profile;
	
	private ArrayAdapter<CharSequence> ageAdapter;
	/**
	 * Spinner position p maps to age p + minAge - 1, so position 1 is 20 and position 0 yields 19,
	 * which submitProfile treats as no age chosen.
	 */
	private final int minAge = 20;	// 선택 가능한 최소 나이
	protected static int pickImageRequestCode = 0;
	
	/**
	 * Sets isFirstRun only when the extra "action" is exactly "first"; a missing extra leaves it
	 * false.
	 */
	private void readLaunchAction() {
		Intent intent = this.getIntent();
		
		if (intent.getStringExtra("action") != null 
				&& intent.getStringExtra("action").equals("first")) {
			isFirstRun = true;
		}
	}
	
	/**
	 * Must run after setContentView; loadProfile at its end relies on ageAdapter already being
	 * set, because it calls getCount.
	 */
	private void initViews() {
		if (!imageLoader.isInited()) ActivityHelper.initImageLoader(activityContext);
		
		closeButton = (ImageView) findViewById(R.id.close_iv);
		profilePhotoLayout = (FrameLayout) findViewById(R.id.profile_photo_fl);
		profilePhotoImage = (ImageView) findViewById(R.id.profile_photo_iv);
		profilePhotoConfirmText = (TextView) findViewById(R.id.profile_photo_confirm_tv);
		nicknameEditText = (EditText) findViewById(R.id.nickname_et);
		sexRadioGroup = (RadioGroup) findViewById(R.id.sex_rg);
		maleRadioButton = (RadioButton) findViewById(R.id.sex_m_rb);
		femaleRadioButton = (RadioButton) findViewById(R.id.sex_f_rb);
		ageSpinner = (Spinner) findViewById(R.id.age_sp);
		introEditText = (EditText) findViewById(R.id.intro_et);
		pushSoundCheckBox = (CheckBox) findViewById(R.id.push_sound_cb);
		pushVibeCheckBox = (CheckBox) findViewById(R.id.push_vibe_cb);
		pushSwitchCheckBox = (CheckBox) findViewById(R.id.push_switch_cb);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		profileInfoText = (TextView) findViewById(R.id.profile_information_tv);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a first run the screen cannot be dismissed this way, so the profile has to be
				// submitted.
				if (isFirstRun != true) finish();
			}
		});
		
		profilePhotoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a chooser for gallery images; the choice comes back through
				// onActivityResult with pickImageRequestCode.
				Intent getContentIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(getContentIntent, "File Chooser"), pickImageRequestCode);
			}
		});
		
		// Once GenderInfoTask returns, the listener snaps any opposite choice back to the sex it
		// reports and shows its message; if it reports neither "M" nor "F", any choice is
		// accepted.
		sexRadioGroup.setEnabled(false);
		new GenderInfoTask(activityContext, new ResultCallback<GenderInfoTask>() {
			@Override
			public void onResult(final GenderInfoTask result) {
				sexRadioGroup.setEnabled(true);
				sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (result.getSex().equals("M") && checkedId == R.id.sex_f_rb) {
							// This check fires the listener again with the male id, which matches
							// neither reverting branch, so the loop ends there.
							sexRadioGroup.check(R.id.sex_m_rb);
							Toast.makeText(activityContext, result.getMessage(), Toast.LENGTH_SHORT).show();
						} else if (result.getSex().equals("F") && checkedId == R.id.sex_m_rb) {
							sexRadioGroup.check(R.id.sex_f_rb);
							Toast.makeText(activityContext, result.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).execute();
		
		ageAdapter = ArrayAdapter.createFromResource(this, R.array.age, android.R.layout.simple_spinner_item);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		
		// Sound and vibration are exclusive with the switch box, which means push is off; turning
		// one on unchecks the switch, whose listener then stores push as enabled.
		pushSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushSwitchCheckBox.setChecked(false);
				}
				userPrefs.setPushSound(isChecked);
			}
		});
		
		pushVibeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushSwitchCheckBox.setChecked(false);
				}
				userPrefs.setPushVibe(isChecked);
			}
		});
		
		// Checked means push off, hence the negation; checking it unchecks sound and vibration,
		// whose listeners store both as false.
		pushSwitchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushSoundCheckBox.setChecked(false);
					pushVibeCheckBox.setChecked(false);
				}
				userPrefs.setPushEnabled(!isChecked);
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitProfile();
			}
		});
		
		if (isFirstRun == true) {
			profilePhotoLayout.setVisibility(View.GONE);
			profileInfoText.setVisibility(View.GONE);
		} else {
			profilePhotoLayout.setVisibility(View.VISIBLE);
			profileInfoText.setVisibility(View.VISIBLE);
		}
		
		loadProfile();
	}
	
	private void loadProfile() {
		// The photo is shown only when the fetch succeeds and reports "Y"; the thumbnail variant
		// is requested by appending a query parameter to the built URL, and "N" for confirmation
		// shows the pending notice.
		new ProfileFetchTask(activityContext, userPrefs.getUserId(), new ResultCallback<ProfileFetchTask>() {
			@Override
			public void onResult(final ProfileFetchTask fetchResult) {
				if (fetchResult.isSuccess() && fetchResult.getPhotoExists().equals("Y")) {
					profile = new ProfileImageUrl();
					profile.build(fetchResult.getPhotoId(), fetchResult.getPhotoPath());
					imageLoader.displayImage(profile.url + "&type=thumbNail", profilePhotoImage, imageOptions);
				
					if (fetchResult.getPhotoConfirmed().equals("N")) {
						profilePhotoConfirmText.setVisibility(View.VISIBLE);
					}
				}
			}
		}).execute();
		
		// The text and choice fields come synchronously from the session, not from the fetch
		// result.
		nicknameEditText.setText(userPrefs.getNickname());
		
		// 저장된 성별정보로 라디오 버튼을 체크함.
		if (userPrefs.getGender().equals("남")) {
			sexRadioGroup.check(R.id.sex_m_rb);
		} else if (userPrefs.getGender().equals("여")) {
			sexRadioGroup.check(R.id.sex_f_rb);
		}
		
		int age = userPrefs.getAge();
		// For example, age 25 gives position 6 and 20 gives 1; an age of 0 gives -19, and anything
		// past the list end, falls back to position 0.
		int optionPosition = age - minAge + 1;
		if (optionPosition >= ageAdapter.getCount() || optionPosition < 0) optionPosition = 0;
		ageSpinner.setSelection(optionPosition);
		introEditText.setText(userPrefs.getIntro());
		// These calls fire the listeners above, so the stored flags get normalized: with sound on
		// and push disabled, checking the switch last unchecks sound and saves it as false.
		pushSoundCheckBox.setChecked(userPrefs.isPushSound());
		pushVibeCheckBox.setChecked(userPrefs.isPushVibe());
		pushSwitchCheckBox.setChecked(!userPrefs.isPushEnabled());
	}
	
	/**
	 * Checks run in order and only the first failure is shown as a toast; nothing is sent until
	 * all pass.
	 */
	private void submitProfile() {
		String nickname = nicknameEditText.getText().toString().trim();
		String sex = "";
		
		if (sexRadioGroup.getCheckedRadioButtonId() == R.id.sex_m_rb) {
			sex = "M";
		} else if (sexRadioGroup.getCheckedRadioButtonId() == R.id.sex_f_rb) {
			sex = "F";
		}
		
		// Inverse of the loadProfile mapping; position 0 gives 19, which fails the age check
		// below.
		int age = ageSpinner.getSelectedItemPosition() + minAge - 1;
		String intro = introEditText.getText().toString().trim();
				
		// validate input data
		if (nickname == null || nickname.equals("")) {
			Toast.makeText(activityContext, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
		} else if (nickname.length() < 2 || nickname.length() > 8) {
			Toast.makeText(activityContext, "닉네임을 2~8자 이내로 입력해 주세요.", Toast.LENGTH_SHORT).show();
		} else if (sex == null || sex.equals("")) {
			Toast.makeText(activityContext, "성별을 선택해 주세요.", Toast.LENGTH_SHORT).show();
		} else if (age < minAge) {
			Toast.makeText(activityContext, "나이를 선택해 주세요.", Toast.LENGTH_SHORT).show();
		} else if (intro == null || intro.equals("")) {
			Toast.makeText(activityContext, "한줄소개를 입력해주세요.", Toast.LENGTH_SHORT).show();
		} else {
			// The server receives a birth year derived from the age, not the age itself.
			int birthYear = ActivityHelper.toBirthYear(age);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("nickname", nickname);
			map.put("sex", sex);
			map.put("birthYear", Integer.toString(birthYear));
			map.put("intro", intro);
			
			// The profile may be null here if no photo was fetched or picked.
			new ProfileUpdateTask(activityContext, map, profile, new ResultCallback<ProfileUpdateTask>() {
				@Override
				public void onResult(final ProfileUpdateTask updateResult) {
					if (updateResult.isSuccess()) {
						Toast.makeText(activityContext, "프로필을 수정하였습니다.", Toast.LENGTH_SHORT).show();
						// Failure leaves the screen open and shows nothing from this callback.
						if (isFirstRun) {
							Intent intent = new Intent(activityContext, MainActivity.class);
							ProfileActivity.this.startActivity(intent);
						}
						finish();
					}
				}
			}).execute();
		}
	}
	
	/**
	 * Shows the full URL, not the thumbnail; after a pick it is the cached file URI or, if saving
	 * failed, the picked content URI.
	 */
	protected void refreshProfileImage() {
		imageLoader.displayImage(profile.url, profilePhotoImage, imageOptions);
	}
	
	protected void loadPickedImage(int requestCode, Intent data) {
		// Reads the picked content URI from the result; data must not be null, which holds for
		// RESULT_OK from the picker.
		final String imageUri = data.getDataString();
		// Decoded to 360x360 with the EXACTLY scale type from imageOptions.
		ImageSize targetSize = new ImageSize(360, 360);
		imageLoader.loadImage(imageUri, targetSize, imageOptions, new SimpleImageLoadingListener() {
			ProgressDialog progressDialog;

			@Override
			public void onLoadingStarted(final String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				
				// Not cancelable, and dismissed in each of the complete, failed and cancelled
				// callbacks.
				progressDialog = new ProgressDialog(activityContext);
				progressDialog.setMessage("사진을 불러오는 중 입니다..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				
				// The cache file name is the MD5 of the source URI, so picking the same image
				// again overwrites the same file.
				String uid = new Md5FileNameGenerator().generate(imageUri);
				String fileUri = imageUri;
				try {
					File imgFile = new File(getCacheDir(), uid);
					
					if (imgFile.exists()) imgFile.delete();
					
					imgFile.createNewFile();
					FileOutputStream out = new FileOutputStream(imgFile);
					
					// PNG ignores the quality value; fileUri points to the cached copy only when
					// compression succeeds, otherwise, or on an exception, it stays the original
					// URI.
					if (loadedImage.compress(Bitmap.CompressFormat.PNG, 80, out)) {
						fileUri = Uri.fromFile(imgFile).toString();
					}
					out.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Marks the profile as changed with the cache file name and URL, which
				// ProfileUpdateTask receives on submit.
				if (profile == null) profile = new ProfileImageUrl();
				profile.isChanged = true;
				profile.fileName = uid;
				profile.url = fileUri;
				
				if (progressDialog != null) progressDialog.dismiss();
				
				refreshProfileImage();
			}

			@Override
			public void onLoadingFailed(final String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				
				if (progressDialog != null) progressDialog.dismiss();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				
				if (progressDialog != null) progressDialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick or another request code is ignored.
		if (resultCode == RESULT_OK && requestCode == pickImageRequestCode)
		{
			loadPickedImage(requestCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityHelper.init(this);
		// Must come before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		
		// Must precede initViews, which reads isFirstRun to decide visibility.
		readLaunchAction();
		initViews();
	}
}
