/*
 * Replaces the WebView's JavaScript alert with an app dialog shown in the given context.
 */
package kr.co.lanvivia.zultalks.wv;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class webChromeClient extends WebChromeClient {

	Context context;

	public webChromeClient (Context context) {
		this.context = context;
	}

	// 페이지의 alert()를 앱의 대화상자로 보여준다.
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton("확인", null)
			.setCancelable(false)
			.show();
		// The alert is confirmed at once, so the page script continues without waiting for the
		// user to tap 확인.
		result.confirm();
		return true;
	}
}
