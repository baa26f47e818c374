package kr.co.lanvivia.zultalks.talk;

import kr.co.lanvivia.zultalks.common.ExitConfirmActivity;

// SKELETON (issue 6 fills it)
public class TalkActivity extends ExitConfirmActivity {
}
