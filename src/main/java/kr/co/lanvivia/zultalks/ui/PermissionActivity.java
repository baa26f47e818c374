/*
 * Asks for agreement to the terms and to permission use, shows the terms page in a WebView, and
 * opens MainActivity once both boxes are ticked. The boxes start from the flags already saved in
 * UserSession, so a returning user sees the earlier choices.
 */
package kr.co.lanvivia.zultalks.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.wv.webViewClient;

/**
 * 이용약관과 권한 사용 동의. 둘 다 동의하면 저장하고 처음(MainActivity)으로 돌아간다.
 */
public class PermissionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		setContentView(R.layout.activity_permission);

		final UserSession session = UserSession.getInstance(this);
		final CheckBox terms = (CheckBox) findViewById(R.id.terms_cb);
		final CheckBox permission = (CheckBox) findViewById(R.id.permission_cb);
		// 서버 공지의 기본 동의(isAgreeDefault)로 약관은 이미 동의되어 있을 수 있다.
		terms.setChecked(session.isTermsAgreed());
		permission.setChecked(session.isPermissionAgreed());

		WebView termsView = (WebView) findViewById(R.id.terms_wv);
		termsView.setWebViewClient(new webViewClient(this));
		termsView.loadUrl(AppConfig.chatUrl + "/webview/terms.php");

		findViewById(R.id.agree_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!terms.isChecked() || !permission.isChecked()) {
					Toast.makeText(PermissionActivity.this, "이용약관과 권한 사용에 모두 동의해 주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Both flags are saved before MainActivity starts, and finish() removes this
				// screen from the back stack so the back key does not return to it.
				session.setTermsAgreed(true);
				session.setPermissionAgreed(true);
				startActivity(new Intent(PermissionActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
