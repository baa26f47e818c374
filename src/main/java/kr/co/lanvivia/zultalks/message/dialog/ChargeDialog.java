package kr.co.lanvivia.zultalks.message.dialog;

import android.content.Context;

// SKELETON (issue 8 fills it)
public class ChargeDialog {
	public static void show(Context context, String label, String from, String nickname, String selfInfo, String targetInfo) { }
	public static void show(Context context, String label, String from, String nickname, String selfInfo, String targetInfo, String source) { }
}
