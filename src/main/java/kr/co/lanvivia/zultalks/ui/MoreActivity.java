package kr.co.lanvivia.zultalks.ui;

import android.app.Activity;

// SKELETON (issue 10 fills it)
public class MoreActivity extends Activity {
}
