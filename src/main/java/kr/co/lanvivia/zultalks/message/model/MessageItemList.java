package kr.co.lanvivia.zultalks.message.model;

import java.util.ArrayList;

/** The conversation rows, kept across redraws so each row's profile details are fetched once. */
public class MessageItemList extends ArrayList<MessageListItem> {

	public int indexOfTarget(String targetId) {
		for (int i = 0; i < size(); i++) {
			if (get(i).targetId.equals(targetId)) {
				return i;
			}
		}
		return -1;
	}

	/** Keeps only the items of these targets, in this order (each must be in the list). */
	public void replaceTargetIds(ArrayList<String> targetIds) {
		ArrayList<MessageListItem> items = new ArrayList<MessageListItem>();
		for (String targetId : targetIds) {
			items.add(get(indexOfTarget(targetId)));
		}
		clear();
		addAll(items);
	}

	/** The list lives in memory with its adapter; there is nothing more to write. */
	public void persist() {
	}
}
