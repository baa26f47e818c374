/*
 * Builds the two popups of the talk board on one private helper. One is an information popup about
 * the talk event with a single confirm button; the other is a delete confirmation that starts a
 * DeleteTalkTask for the talk and hands it the caller's callback. A null listener is what marks
 * the information popup.
 */
package kr.co.lanvivia.zultalks.talk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.R;
import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import kr.co.lanvivia.zultalks.talk.post.DeleteTalkTask;

public class TalkEventDialog {

	/** The talk event, as the login opens it when the server says so. */
	public static void show(Context context) {
		show(context, "토크 이벤트", "이벤트 기간 중 토크를 처음 작성하시면 " + AppConfig.talkEventPoint + " 포인트를 드립니다.", "확인", null);
	}

	public static void show(final Context context, final Talk talk, final ResultCallback<DeleteTalkTask> callback) {
		show(context, "토크 삭제", "게시물을 삭제하시겠습니까?", "삭제", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTalkTask(context, talk.id, callback).execute(new Void[]{null, null, null});
			}
		});
	}

	private static void show(Context context, String titleText, String contentText, String button, DialogInterface.OnClickListener listener) {
		View view = View.inflate(context, R.layout.popup_alert, null);
		((TextView) view.findViewById(R.id.popup_title)).setText(titleText);
		((TextView) view.findViewById(R.id.popup_content)).setText(contentText);

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view).setPositiveButton(button, listener);
		// Only a popup with an action gets a cancel button; with a null listener the positive
		// button just closes the dialog.
		if (listener != null) {
			builder.setNegativeButton("취소", null);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		((View) view.getParent()).setPadding(0, 0, 0, 0);
	}
}
