/*
 * Base activity that exits only on a second back press within 2000 ms: the first press arms a flag
 * and shows a toast, and a delayed Runnable disarms it. An armed press exits through
 * MainActivity.appCore, or falls back to default back handling when appCore is null.
 */
package kr.co.lanvivia.zultalks.common;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.ui.MainActivity;

public class ExitConfirmActivity extends Activity {

	private boolean exitArmed = false;

	@Override
	public void onBackPressed() {
		if (exitArmed) {
			
			if (MainActivity.appCore != null) {
				MainActivity.appCore.setExiting(true);
				MainActivity.appCore.exitApp();
			} else {
				super.onBackPressed();
			}
		} else {
			exitArmed = true;

			Toast.makeText(this, "뒤로가기를 한 번 더 누르시면 종료됩니다", Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exitArmed = false;
				}
			}, 2000);
		}
	}
}
