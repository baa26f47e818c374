package kr.co.lanvivia.zultalks.talk.model;

import java.util.ArrayList;

// SKELETON (issue 6 fills it)
public class TalkList extends ArrayList<Talk> {
	public int indexOf(String id) { return -1; }
}
