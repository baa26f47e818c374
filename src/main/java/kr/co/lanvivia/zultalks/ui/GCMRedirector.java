package kr.co.lanvivia.zultalks.ui;

import android.app.Activity;

// SKELETON (issue 10 fills it)
public class GCMRedirector extends Activity {
	public static boolean onMain = false;
	public static boolean openMessageList = false;
}
