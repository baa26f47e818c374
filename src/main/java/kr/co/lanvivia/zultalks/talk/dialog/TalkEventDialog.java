package kr.co.lanvivia.zultalks.talk.dialog;

import android.content.Context;

import kr.co.lanvivia.zultalks.common.util.ResultCallback;
import kr.co.lanvivia.zultalks.talk.model.Talk;
import kr.co.lanvivia.zultalks.talk.post.DeleteTalkTask;

// SKELETON (issue 6 fills it)
public class TalkEventDialog {
	public static void show(Context context) { }
	public static void show(Context context, Talk talk, ResultCallback<DeleteTalkTask> callback) { }
}
