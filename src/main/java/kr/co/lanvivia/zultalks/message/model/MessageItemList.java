package kr.co.lanvivia.zultalks.message.model;

import java.util.ArrayList;

// SKELETON (issue 8 fills it)
public class MessageItemList extends ArrayList<MessageListItem> {
	public int indexOfTarget(String targetId) { return -1; }
	public void replaceTargetIds(ArrayList<String> targetIds) { }
	public void persist() { }
}
