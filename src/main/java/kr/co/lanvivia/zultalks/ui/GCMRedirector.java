package kr.co.lanvivia.zultalks.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.lanvivia.zultalks.message.MessageListActivity;

/**
 * 알림을 누르면 열리는 화면. 채팅 중이면 채팅을 두고 쪽지함을 위에 열고, 아니면 메인 화면의
 * 채팅 탭(공지, onMain) 또는 쪽지 탭으로 간다.
 */
public class GCMRedirector extends Activity {

	public static boolean onMain = false;
	public static boolean openMessageList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (openMessageList) {
			intent = new Intent(this, MessageListActivity.class);
			intent.putExtra("GCM", true);
		} else {
			// 메인 화면을 새로 열어 onResume이 "target"을 읽게 한다.
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("target", onMain ? "main" : "memo");
		}
		startActivity(intent);
		finish();
	}
}
