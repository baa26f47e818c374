/*
 * Shows a server page in a WebView for the action passed in the intent. JavaScript is on, the
 * progress bar is driven by mWebViewClient, alerts go through webChromeClient, and the CAndroid
 * bridge is exposed to the page as "android". The back key first walks back through the page
 * history before the activity handles it.
 */
package kr.co.lanvivia.zultalks.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.wv.CAndroid;
import kr.co.lanvivia.zultalks.wv.mWebViewClient;
import kr.co.lanvivia.zultalks.wv.webChromeClient;

/**
 * 더보기 탭("more")과 채팅의 선물하기("gift"): 서버의 해당 페이지를 웹뷰로 보여준다.
 */
public class MoreActivity extends ExitConfirmActivity {

	private WebView webView;
	private String action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_more);

		action = getIntent().getStringExtra("action");
		webView = (WebView) findViewById(R.id.more_wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new mWebViewClient(this, (ProgressBar) findViewById(R.id.more_pb)));
		webView.setWebChromeClient(new webChromeClient(this));
		// 페이지의 스크립트는 CAndroid를 "android"로 부른다(alert, toast, close).
		webView.addJavascriptInterface(new CAndroid(this), "android");
		// The page name comes from the action, so "gift" loads /webview/gift.php with the
		// session's user id as userid.
		webView.loadUrl(AppConfig.chatUrl + "/webview/" + action + ".php?userid=" + UserSession.getInstance(this).getUserId());
	}

	// 페이지 안에서는 뒤로 가고, 더보기 탭에서는 두 번 눌러 종료, 선물하기는 닫는다.
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else if ("gift".equals(action)) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
