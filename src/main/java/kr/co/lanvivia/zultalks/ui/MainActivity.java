/*
 * Hosts the six-tab main screen and runs its startup sequence: onCreate checks the device and
 * install, then initApp builds the tabs, calls FriendManager.loadFriends and, when Play services
 * are available, gets a registration id (cached in private preferences per app version) before
 * starting the server notice and login requests. Both requests post to the chat URL on AsyncTasks
 * and copy their JSON answers into AppConfig and ChatSocket statics and the UserSession store.
 * Login may send the user to the permission or profile screen instead. While the activity is
 * resumed, a Handler loop refreshes the unread-count badge every five seconds and the location
 * listener keeps AppConfig's coordinates current; onPause stops both. The tab-change listener
 * swaps click handlers on some tab buttons so that tapping the selected tab reloads it, and it
 * controls ad refresh, ad visibility and the title.
 */
package kr.co.lanvivia.zultalks.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.around.AroundActivity;
import kr.co.lanvivia.zultalks.common.ads.AppCore;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.common.util.DeviceChecker;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.ChatSocket;
import kr.co.lanvivia.zultalks.data.FriendManager;
import kr.co.lanvivia.zultalks.market.MarketActivity;
import kr.co.lanvivia.zultalks.message.MessageListActivity;
import kr.co.lanvivia.zultalks.profile.ProfileActivity;
import kr.co.lanvivia.zultalks.talk.TalkActivity;
import kr.co.lanvivia.zultalks.talk.dialog.TalkEventDialog;

import org.json.JSONObject;

/**
 * Extends TabActivity, so each tab's content is a child activity started from the intents built in
 * setupTabs.
 */
public class MainActivity extends TabActivity {

	/**
	 * Static, so the tab listener, the notice task and the lifecycle methods share one AppCore;
	 * onCreate replaces it each time the activity is created.
	 */
	public static AppCore appCore;
	private Context context = this;
	private TabHost tabHost;
	/**
	 * Read once when the activity object is built; the chatUrl that the notice response stores in
	 * UserSession does not change it, so the notice and login requests both post here.
	 */
	private String serverUrl = AppConfig.chatUrl;

	/**
	 * Empty until loadRegistId or registerGcm fills it; login sends it as the regId parameter,
	 * still empty if registration failed.
	 */
	public static String gcmRegId = "";
	private LocationManager locationManager;
	
	/**
	 * Tab request taken from the intent's target extra; onResume acts on main or memo, and the tab
	 * listener clears it on each switch.
	 */
	String pendingTarget = "";
	/**
	 * Starts as an unstarted Thread, whose isAlive is false, so the badge loop updates on every
	 * tick until a running thread is assigned here; while one is alive the loop only reschedules.
	 */
	public static Thread syncThread = new Thread();

	
	/**
	 * Session token from the login response; the badge loop builds its ChatManager with it, so
	 * ticks that run before login completes use the empty string.
	 */
	String token = "";
	UserSession userPrefs;
	private com.google.android.gms.b.a instanceIdHelper;
	private boolean suppressTabReload = false;		// 토크 또는 장터 탭을 다시 클릭시 새로고침 여부 결정
	
	
    /**
     * Writes each fix into AppConfig's static coordinates, which login later sends; the provider
     * status callbacks are ignored.
     */
    LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { 	}
		@Override
		public void onProviderEnabled(String provider) { 	}
		@Override
		public void onProviderDisabled(String provider) { 	}
		@Override
		public void onLocationChanged(Location location) {
			
			AppConfig.latitude = location.getLatitude();
			AppConfig.longitude = location.getLongitude();
		}
	};
	
    
    // 패키지 매니저에서 앱의 versionCode를 읽는다. 실패하면 199.
    static int getVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 199;
        }
    }    
    
    /**
     * Stores the id together with the current versionCode so loadRegistId can discard it after an
     * app update; commit writes synchronously and is called here only from registerGcm's
     * background thread.
     */
    private void saveRegistId(Context context, String regId) {
        final SharedPreferences prefs = getPrefs(context);
        int appVersion = getVersionCode(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registId", regId);
        editor.putInt("version", appVersion);
        editor.commit();
    }

	/**
	 * Returns the cached id only when it was saved under the same versionCode, otherwise the empty
	 * string, which makes initApp register again. Example: saved under version 12 while running 13
	 * gives "". A missing version reads as Integer.MIN_VALUE and so never matches.
	 */
	private String loadRegistId(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		String registId = prefs.getString("registId", "");
		if (registId.equals("") || registId == null) {
		} else {
			int registIdVersion = prefs.getInt("version", Integer.MIN_VALUE);
			if (registIdVersion != getVersionCode(context)) {
				registId = "";
			}
		}
		return registId;
	}
	
    @SuppressWarnings({ "deprecation", "unused" })
	private SharedPreferences getPrefs(Context context) {
        // One private preferences file named after this class, shared by saveRegistId and
        // loadRegistId.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
	
	
	private void initApp(){
		
        // adsView must be set before setupTabs, because the tab-change listener reads it; the same
        // container id is handed to the ad manager here.
        adsView = findViewById(R.id.ads);
		appCore.getAdManager().setAdsContainer(R.id.ads);
		userPrefs = UserSession.getInstance(context);
		
		// 친구 목록 불러오기
		FriendManager.loadFriends(context);
		setupTabs();
		
		// When Play services are unavailable, registration, the notice request and login are all
		// skipped, leaving only the tabs and the badge loop.
		if(checkPlayServices() == true){
			
			instanceIdHelper = com.google.android.gms.b.a.a(this);
			
			// A cached id lets the notice and login requests start at once; an empty one defers
			// them to registerGcm's onPostExecute.
			gcmRegId = loadRegistId(context);
			if (gcmRegId.equals("") || gcmRegId == null) {
				registerGcm();
			} else {
				loadServerNotice();
				login();
			}
			
		}
		
		// Starts the badge loop; the handler reposts itself every five seconds until onPause
		// removes its messages.
		handler.sendEmptyMessage(0);
		
	}
	
	/**
	 * Left padding that places the unread badge at the middle of the fifth tab: six equal tabs, so
	 * 4.5 tab widths. Example: 1080 px wide gives 180 per tab and 720 + 90 = 810. Integer division
	 * drops remainders, so 1000 px gives 166 and 664 + 83 = 747.
	 */
	public int getContentPadding(){
		
		int tabSize = getResources().getDisplayMetrics().widthPixels/6;
		int def = tabSize*4;
		def += tabSize/2;
		return def;
	}
	
	// 하단 탭 메뉴 설정
	@SuppressLint("InflateParams")
	private void setupTabs() {
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		View tabview = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab0, null);
		// Tabs are added in index order 0 to 5 and the listener below tests them by that index, so
		// inserting or reordering a tab shifts every index check.
		TabSpec tabSpec = tabHost.newTabSpec("0").setIndicator(tabview);
		
			Intent intent = new Intent(this, ChatEnterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		tabSpec.setContent(intent);
			tabHost.addTab(tabSpec);

		View tabview1 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab1, null);
		TabSpec tabSpec1 = tabHost.newTabSpec("1").setIndicator(tabview1);
			
			Intent intent1 = new Intent(this, TalkActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		tabSpec1.setContent(intent1);
			tabHost.addTab(tabSpec1);
			
		View tabview2 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab2, null);
		TabSpec tabSpec2 = tabHost.newTabSpec("2").setIndicator(tabview2);
			
			Intent intent2 = new Intent(this, MarketActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		tabSpec2.setContent(intent2);
			tabHost.addTab(tabSpec2);
			
		View tabview3 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab3, null);
		TabSpec tabSpec3 = tabHost.newTabSpec("3").setIndicator(tabview3);
			
			tabSpec3.setContent(new Intent(this, AroundActivity.class));
			tabHost.addTab(tabSpec3);
			
		View tabview4 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab4, null);
		TabSpec tabSpec4 = tabHost.newTabSpec("4").setIndicator(tabview4);
			
			Intent intent3 = new Intent(this, MessageListActivity.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		tabSpec4.setContent(intent3);
			tabHost.addTab(tabSpec4);			
		
		View tabview5 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab5, null);
		TabSpec tabSpec5 = tabHost.newTabSpec("5").setIndicator(tabview5);
			
			Intent intent4 = new Intent(this, MoreActivity.class);
			intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent4.putExtra("action", "more");
		
		tabSpec5.setContent(intent4);
		tabHost.addTab(tabSpec5);
			
		// Title for the initial tab 0; later titles come from the listener's switch.
		setTitle("채팅");
		// Runs on every real tab switch, including the hop through tab 5 that a reload makes. Tabs
		// 0, 3 and 5 keep the widget's default handler, so tapping them while selected changes
		// nothing.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				
				// 토크, 장터, 주변 탭 선택 시 광고 갱신. 같은 탭을 다시 누른 경우는 제외.
				if(tabHost.getCurrentTab()==1 || tabHost.getCurrentTab()==2 || tabHost.getCurrentTab()==3){
					
					// The flag is set only by reloads of tabs 1 and 2. It survives the hop through
					// tab 5, which is outside this block, and is cleared on the return, where the
					// ad refresh is skipped; a reload therefore never refreshes ads.
					if(suppressTabReload){
						if(tabHost.getCurrentTab()==1 || tabHost.getCurrentTab()==2){
							suppressTabReload = false;
						}
					}else{
						appCore.refreshAds();
					}
				}
				
				// 토크 탭을 선택헀을때...별도 버튼 리스너 작업.!
				if(tabHost.getCurrentTab()==1){
					
					// A click listener on a tab indicator replaces the TabWidget's own selection
					// handler, so every listener set here must call setCurrentTab itself: the
					// selected tab gets one that reloads, the others one that just switches.
					tabHost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// Trace from tab 1: flag true, switch to 5 (ads hidden, no refresh),
							// switch back to 1 (flag cleared, no refresh, ads shown again).
							suppressTabReload = true;
							// 다른 탭을 거쳐 같은 탭을 다시 불러온다.
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(1);
							
						}
						
					});
				}else{
					
					// Clearing the flag first means a normal switch into tab 1 always refreshes
					// ads.
					tabHost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							suppressTabReload = false;
							tabHost.setCurrentTab(1);
						}
						
					});					
				}

				// 장터 탭을 선택헀을때...별도 버튼 리스너 작업.!
				if(tabHost.getCurrentTab()==2){
					
					tabHost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							suppressTabReload = true;
							// 다른 탭을 거쳐 같은 탭을 다시 불러온다.
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(2);
							
						}
						
					});
				}else{
					
					tabHost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {

							suppressTabReload = false;
							tabHost.setCurrentTab(2);
						}						
					});					
				}
				
				// 쪽지 탭을 선택헀을때...별도 버튼 리스너 작업.!
				if(tabHost.getCurrentTab()==4){
					
					// Tab 4 reloads the same way but is outside the ad-refresh block, so it needs
					// no flag.
					tabHost.getTabWidget().getChildAt(4).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// 다른 탭을 거쳐 같은 탭을 다시 불러온다.
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(4);
							
						}
						
					});
				}else{
					
					tabHost.getTabWidget().getChildAt(4).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							tabHost.setCurrentTab(4);
						}
						
					});					
				}
				
				// onResume reassigns this from the intent before using it, so clearing it here
				// only drops a value already acted on.
				pendingTarget = "";
				
				String title = "";
		        // Indices 0 to 5 follow the order the tabs were added; any other index gets the
		        // default title.
		        switch (tabHost.getCurrentTab()) {
		        case 0:
		        	title = "채팅";
		            break;
		        case 1:
		        	title = "토크";
		            break;
		        case 2:
		        	title = "장터";
		            break;
		        case 3:
		        	title = "주변";
		            break;
		        case 4:
		        	title = "쪽지";
		            break;
		        case 5:
		        	title = "더보기";
		            break;
		            default:
		            	title = "즐톡";
		            	break;		            
		            }

		        setTitle(title);
				
				
				// 토크, 장터, 주변, 쪽지 탭에서만 광고 표시처리.!
				if(tabHost.getCurrentTab()==1 || tabHost.getCurrentTab()==2 || tabHost.getCurrentTab()==3 || tabHost.getCurrentTab()==4){
					
					adsView.setVisibility(View.VISIBLE);
				}else{
					
					adsView.setVisibility(View.GONE);
				}				
			}
		});		
	}
	
	@SuppressLint("InlinedApi")
	private boolean checkPlayServices() {
		
		// A result of 0 is ConnectionResult.SUCCESS. Any other code returns false, after either
		// showing the resolution dialog with request code 9000 or finishing the activity when the
		// user cannot fix the error.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean ret = true;
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				finish();
			}
			ret = false;
		}
		return ret;
	}
	
	private void registerGcm(){
		
		// The id lookup blocks, so it runs on the task's background thread; onPostExecute starts
		// the notice and login requests whether or not it succeeded.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					if (instanceIdHelper == null) {
						instanceIdHelper = com.google.android.gms.b.a.a(context);
					}
					gcmRegId = instanceIdHelper.a("YOUR_GCM_SENDER_ID");

					// On IOException nothing is saved and gcmRegId keeps its earlier empty value,
					// so the next launch registers again.
					saveRegistId(context, gcmRegId);
				} catch (IOException ex) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadServerNotice();
				login();				
			}
		};
		task.execute(null, null, null);
	}	
	private void loadServerNotice(){
		
		// 서버 공지 및 다운로드 주소 불러오기.!
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			// Held per task so onPostExecute dismisses the same dialog that onPreExecute showed.
			ProgressDialog progressDialog;
			@Override
			protected String doInBackground(Void... params) {
				
				// Any failure, network or otherwise, leaves null, which onPostExecute turns into a
				// caught JSON error.
				String postResult = null;
				try{
					
					com.netlib.http.HttpConnection client = new com.netlib.http.HttpConnection(context);
					client.setUrl(serverUrl);
					client.setUsePost(true);
					client.addParam("action", "notice");
					client.addParam("app", "zultalks");
					client.addParam("version", Integer.toString(getVersionCode(context)));
					client.connect();
					postResult = client.getResponse();
				}catch(Exception e){
					
				}
				return postResult;
			}
			
			@Override
			protected void onPreExecute() {				
				super.onPreExecute();
				
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("서버에 접속 중입니다...");
				progressDialog.setCancelable(false);
				// Cancelling interrupts the task and finishes the activity; a cancelled AsyncTask
				// does not run onPostExecute.
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
						finish();
					}
				});
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				
				try{
					// A null result from a failed request makes JSONObject throw, which is
					// swallowed; the dialog is still dismissed below.
					JSONObject json = new JSONObject(result);

					// getString and getInt throw on a missing key, and the catch then skips every
					// later step: packageName, adList, version, chatNoti, chatUrl and pattern are
					// required, plus updateMsg when an update is offered, while the opt calls fall
					// back to their defaults. Settings assigned before the failing key stay in
					// place.
					final String packageName = json.getString("packageName");
					
					if(json.has("talkCnt"))AppConfig.talkPageSize = json.getInt("talkCnt");
					if(json.has("marketCnt"))AppConfig.marketPageSize = json.getInt("marketCnt");
					
					AppConfig.profileImgUrl = json.optString("profileImgUrl", "");
					AppConfig.talkImgUrl = json.optString("talkImgUrl", "");
					AppConfig.marketImgUrl = json.optString("marketImgUrl", "");
					AppConfig.chatImgUrl = json.optString("chatImgUrl", "");
					AppConfig.messagePoint = json.optInt("messagePoint", 90);
					AppConfig.talkEventPoint = json.optInt("talkEventPoint", 100);

					
					String adGroup = json.getString("adList");
					// adList is a comma-separated list handed to the ad core in order, so "x,y"
					// adds x then y; split keeps empty entries between commas, so "x,,y" also
					// passes an empty name.
					String[] adPlatforms = adGroup.split(",");
					for(int i = 0; i < adPlatforms.length; i++){
						
						appCore.addAd(adPlatforms[i]);
					}
					
					// Prompts only when the server's version is strictly greater than the
					// installed versionCode; the update button opens the market details page for
					// the packageName the server sent.
					if(json.getInt("version") > getVersionCode(context)){
										
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("업데이트");
						builder.setMessage(json.getString("updateMsg"));
						builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(android.net.Uri.parse("market://details?id="+packageName));
								startActivity(intent);
							}
						});
						
						builder.setNegativeButton("나중에", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});
						builder.create();
						builder.show();						
					}
					
					if(json.has("toast")){
						
						Toast.makeText(context, json.getString("toast"), Toast.LENGTH_SHORT).show();
					}
					
					userPrefs.setChatNotice(json.getString("chatNoti"));
					userPrefs.setChatUrl(json.getString("chatUrl"));
					
					// The server default applies only while terms are not yet agreed, so it can
					// grant agreement but never withdraw it.
					if(!userPrefs.isTermsAgreed()){
						
						userPrefs.setTermsAgreed(json.optBoolean("isAgreeDefault", false));
					}
					
					// The server pattern replaces ChatSocket.messagePattern for the whole process;
					// an invalid regex throws PatternSyntaxException, which this catch swallows.
					ChatSocket.messagePattern = Pattern.compile(json.getString("pattern"), Pattern.CASE_INSENSITIVE);
					
					
					
				}catch(Exception e){
					
				}
				// Reached on success and after any caught exception, so the dialog is closed in
				// both cases.
				progressDialog.dismiss();	
			}
		};
		
		task.execute(null, null, null);
	}
	

	
	
	/**
	 * Truncates toward zero: 6 dp at density 2.0 gives 12 px, at 1.5 gives 9, at 1.33 gives 7.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density);       
	    return px;
	}
	
	public void startLocationUpdates() {

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try{
			// Set Location Update
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, locationListener);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}catch(Exception e){
			
			try{
				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}catch(Exception e2){
				
			}			
		}

		// The last known fix seeds AppConfig at once; later fixes arrive through locationListener.
		if(location != null){
			
			AppConfig.latitude = location.getLatitude();
			AppConfig.longitude = location.getLongitude();
		}
	}	
	
	
	/**
	 * Shows a non-cancelable dialog with a cancel button, posts the device details in the
	 * background, then applies the session from the JSON response and decides whether the user
	 * stays on this screen.
	 */
	public void login(){
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();				

				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("프로필 정보를 불러오는 중입니다..");
				progressDialog.setCancelable(false);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A cancelled task skips onPostExecute, so no session is stored and the
						// activity stays open.
						cancel(true);
					}
				});
				
				progressDialog.show();
			}
			
			@Override
			protected String doInBackground(Void... params) {

				String postResult = null;

				try{
				
				// Everything up to the request runs in one try; a SecurityException or any other
				// failure returns null.
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				String mCountry = tm.getNetworkCountryIso();
				String mName = Build.PRODUCT;
				String mobile = tm.getLine1Number();
				String mCompany = tm.getSimOperator();
				int mNetwork = tm.getNetworkType();
				
				// Falls back to the ANDROID_ID setting when the telephony id is unavailable.
				if(deviceId == null)deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
				
				// The substring tests run in order and the first match wins, so an operator string
				// containing both "05" and "02" takes the first label; an empty operator string
				// keeps the literal "null".
				String mCarrier = "null";
				if(mCompany.contains("05")){
					
					mCarrier = "SKT";
				}else if(mCompany.contains("08") || mCompany.contains("02") || mCompany.contains("04")){
					
					mCarrier = "KTF";
				}else if(mCompany.contains("06")){
					
					mCarrier = "LG";
				}
				
				// Without a line number, the product name is sent as mobile and stored in
				// UserSession as well.
				if(mobile == null)mobile = Build.PRODUCT;
				String email = getGoogleAccountEmail();
				
				
				userPrefs.setMobile(mobile);
				ChatSocket.deviceId = deviceId;
				
				
				JSONObject json = new JSONObject();
				json.put("action", "login");
				json.put("deviceId", deviceId);
				json.put("mobile", mobile);
				json.put("email", email);
				json.put("network", mNetwork);
				json.put("country", mCountry);
				json.put("device", mName);
				json.put("mobileCompany", mCarrier);
				json.put("latitude", AppConfig.latitude);
				json.put("longitude", AppConfig.longitude);
				json.put("version", getVersionCode(context));
				json.put("app", "zultalks");
				
				// 로그인 정보는 암호화하여 전송
				AesEncryptor aes = new AesEncryptor("YOUR_ENCRYPTION_KEY");
				// Only the JSON body goes through AesEncryptor and travels as parameter v; regId
				// is sent as a separate parameter outside it.
				byte[] encrypted = aes.encrypt(json.toString());
				String payload = AesEncryptor.encode(encrypted);

				com.netlib.http.HttpConnection client = new com.netlib.http.HttpConnection(context);
				client.setUrl(serverUrl);
				client.setUsePost(true);
				client.addParam("v", payload);
				client.addParam("regId", gcmRegId);
				client.connect();
				postResult = client.getResponse();
				
				
				
				}catch(Exception e){
					
				}
				return postResult;
			}
			
			
			@Override
			protected void onPostExecute(final String result) {
				
				try{
					
					// A null or malformed response, or a missing userid, token, server,
					// fileServer, status or xdate key, lands in the catch, which shows the error
					// toast and leaves the user on this screen.
					JSONObject json = new JSONObject(result);
					String myId = json.getString("userid");
					token = json.getString("token");
					
					
					// Keeps the current point count when the response has none.
					ChatSocket.points = json.optInt("point", ChatSocket.points);
					userPrefs.setUserId(myId);
					userPrefs.setToken(token);
					ChatSocket.serverHost = json.getString("server");
					ChatSocket.fileServerHost = json.getString("fileServer");
					ChatSocket.connectionState = json.getString("status");
					ChatSocket.restrictedUntil = json.getString("xdate");
					AppConfig.showExtraPayment = json.optBoolean("isShowExtraPayment", false);
					
					// Message reception starts before the screen checks below, so it runs even
					// when the user is then sent to another screen.
					ChatManager chatManager = new ChatManager(context, token);
					chatManager.receiveMessages(myId);
					
					if(json.has("toast")){
						Toast.makeText(context, json.getString("toast"), Toast.LENGTH_SHORT).show();
					}
				
					// 약관 동의, 권한 동의 페이지 체크처리.			
					if(userPrefs.isTermsAgreed() && userPrefs.isPermissionAgreed()){
						// 지역과 나이가 세팅안된 사용자 처리페이지로.
						if(userPrefs.getAge() < 14 || userPrefs.getRegion().equals("")){
							
							// Each redirect finishes this activity and dismisses the dialog
							// itself, because the early return skips the dismiss at the end.
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("action", "first");
							startActivity(intent);
							finish();
							progressDialog.dismiss();
							return;
						}else{
							
							// Nickname and intro are overwritten only when the response includes
							// them.
							if(json.has("nickname"))userPrefs.setNickname(json.getString("nickname"));
							if(json.has("intro"))userPrefs.setIntro(json.getString("intro"));

							if(json.optBoolean("isShowTalkEventDialog", false)){
								TalkEventDialog.show(context);
							}
						}
					}else{

						Intent intent = new Intent(context, PermissionActivity.class);
						startActivity(intent);
						finish();
						progressDialog.dismiss();
						return;
					}					
					
				}catch(Exception e){
					
					e.printStackTrace();
					Toast.makeText(context, "접속 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			}
		};
		
		task.execute(null, null, null);
	}	
	
	public String getGoogleAccountEmail() {

		// Returns the name of the first account whose type is com.google, or the empty string when
		// there is none.
		String email = "";
		AccountManager amgr = AccountManager.get(context);
		Account[] accounts = amgr.getAccounts();

		for (Account account : accounts) {

			if (account.type.equals("com.google")) {
				email = account.name;
				break;
			}
		}

		return email;
	}	
	
	

	/**
	 * Static and set in initApp; the tab listener toggles it so ads show only on tabs 1 to 4.
	 */
	static View adsView;
	
    
  	// onCreate Override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Only Portrait Mode
        ActivityHelper.init(this);
        
        // AppCore is created before the checks below, so onDestroy has one to release even when a
        // check finishes the activity.
        appCore = new AppCore(this);
        appCore.init();
        setContentView(R.layout.activity_main);
                
        // The checks run in order and the first failure finishes with its own code, 1, 3 or 2;
        // finishing inside onCreate skips onResume, which would otherwise use the tab host that
        // initApp never built.
        if(ActivityHelper.isBlocked() || DeviceChecker.isBlocked()){
			
        	Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:1)", Toast.LENGTH_SHORT).show();
        	finish();
		}else if(!ActivityHelper.isInstallValid(context)){
			
			
			Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:3)", Toast.LENGTH_SHORT).show();
			finish();
			
		}else if(!ActivityHelper.isAppValid(context)){

        	Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:2)", Toast.LENGTH_SHORT).show();
        	finish();
			
		}else{

			initApp();
		}          
    }

	// onDestroy Override
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
        
        if(appCore != null){
        	
        	appCore.destroy();
        }
    }
    
    // onNewIntent Override
    @Override
    protected void onNewIntent(Intent intent) {
    	
        super.onNewIntent(intent);
        if(intent != null){
        	
            // The target stays on the new intent; onResume, which reads getIntent, switches the
            // tab and then removes it.
            pendingTarget = intent.getStringExtra("target");
            setIntent(intent);
        }else{
            pendingTarget = "";
            setIntent(intent);
        }        
    }
    
    // onPause Override
    @Override
    protected void onPause() {
    	
        super.onPause();
        // Pausing also removes the pending badge tick, so no unread count is read while another
        // activity is in front; onResume posts a fresh one.
        appCore.pause();
        
        // remove location update
        try{
        	
        	 // Stops the updates that onResume requested through startLocationUpdates.
        	 locationManager.removeUpdates(locationListener);
        }catch(Exception e){
        	
        }
        
        handler.removeMessages(0);
    }
    
    // onResume Override
    @Override
    protected void onResume() {
    	
        super.onResume();
        appCore.resume();
        
        // Location updates and the badge loop restart on every resume, pairing with their removal
        // in onPause.
        startLocationUpdates();
        handler.sendEmptyMessage(0);
        
        Intent intent = getIntent();
        
		// Reads the target from whichever intent is current: the launch intent or the one
		// onNewIntent set.
		if(intent.hasExtra("target")==true){
			
			pendingTarget = intent.getStringExtra("target");
			
		}else{
			
			pendingTarget = "";
		}
		
		// Removing the extra keeps a later resume, such as returning from a child screen, from
		// switching tabs again.
		intent.removeExtra("target");
        
		// Only main and memo select a tab; any other target leaves the current one. setTitle is
		// repeated because setCurrentTab fires no change event when that tab is already selected.
		if(pendingTarget.equals("main")){
			
			tabHost.setCurrentTab(0);
			setTitle("채팅");
		}else if(pendingTarget.equals("memo")){
			
			tabHost.setCurrentTab(4);	
			setTitle("쪽지");
		}
    }
    
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
    	 @Override
    	public void handleMessage(Message msg) {
    		 
    		 // Every branch posts the next tick five seconds later, so the loop runs until onPause
    		 // removes the messages.
    		 if(msg.what == 0){
    			
    			// While the sync thread runs, the tick is only deferred and the badge keeps its
    			// last value.
    			if(syncThread.isAlive()){
    				
    				handler.sendEmptyMessageDelayed(0, 5000);
    			}else{
    				
    		         // A new ChatManager per tick reads the unread count with the token current at
    		         // that moment.
    		         int cnt = (new ChatManager(context, token)).getUnreadCount();
    		         
    		         LinearLayout cntWrap = (LinearLayout) findViewById(R.id.cntWrap);
    		         // The padding is recomputed on each tick from the current screen width.
    		         cntWrap.setPadding(getContentPadding(), dpToPx(6), 0, 0);
    		         
    		         TextView cntBar = (TextView) findViewById(R.id.cnt);
    		         	// Zero hides the badge; any other count is shown as its number.
    		         	if(cnt == 0){
    		         		
    		         		if(cntBar.getVisibility() != View.GONE){
    		         			
    		         			cntBar.setVisibility(View.GONE);
    		         		}
    		         	}else{
    		         		
    		         		cntBar.setVisibility(View.VISIBLE);
    		         		cntBar.setText("" + cnt);
    		         	}
    		         	
    		        handler.sendEmptyMessageDelayed(0, 5000);
    			}
        	}
	     }
	};    
    
    
}
