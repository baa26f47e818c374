/*
 * Shows a message-writing popup and sends the typed text through a new ChatManager when the user
 * taps send. The popup quotes the cost AppConfig.messagePoint and the points in ChatSocket.points
 * as they stand when the dialog is built. The shorter show passes "" as source, so no prefix is
 * added to the message.
 */
package kr.co.lanvivia.zultalks.message.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.UserSession;
import kr.co.lanvivia.zultalks.data.ChatManager;
import kr.co.lanvivia.zultalks.data.ChatSocket;

/**
 * Writes a 쪽지 to someone for AppConfig.messagePoint points. selfInfo is read for the id only
 * (ChatListActivity's carries other fields); from names the calling screen.
 */
public class ChargeDialog {

	public static void show(Context context, String label, String from, String nickname, String selfInfo, String targetInfo) {
		show(context, label, from, nickname, selfInfo, targetInfo, "");
	}

	public static void show(final Context context, String label, String from, final String nickname, final String selfInfo, final String targetInfo, final String source) {
		View v = View.inflate(context, R.layout.popup_charge, null);
		((TextView) v.findViewById(R.id.popup_title)).setText("쪽지쓰기: " + label);
		((TextView) v.findViewById(R.id.popup_content)).setText("쪽지 1통에 " + AppConfig.messagePoint + "포인트가 차감됩니다.\n(보유 포인트: " + ChatSocket.points + ")");
		final EditText input = (EditText) v.findViewById(R.id.charge_et);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(v)
				.setPositiveButton("보내기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String text = input.getText().toString();
						if (text.equals("")) {
							Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
							return;
						}
						UserSession session = UserSession.getInstance(context);
						ChatManager chatManager = new ChatManager(context, session.getCryptKey());
						// The self info is rebuilt from the first "///" field of selfInfo plus the
						// given nickname and the session's gender and age, so "abc///x" becomes
						// "abc///nick///<gender>///<age>".
						chatManager.setSelfInfo(selfInfo.split("///")[0] + "///" + nickname + "///" + session.getGender() + "///" + session.getAge());
						chatManager.setTargetInfo(targetInfo);
						// source is joined to the typed text with no separator, so source "A" and
						// text "hi" send "Ahi".
						chatManager.setMessage("text", source + text);
						chatManager.sendText();
					}
				})
				.setNegativeButton("취소", null)
				.create();
		dialog.show();
		((View) v.getParent()).setPadding(0, 0, 0, 0);
	}
}
