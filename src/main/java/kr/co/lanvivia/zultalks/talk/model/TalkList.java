/*
 * A list of talks that finds a talk's position by id, or -1 when absent.
 */
package kr.co.lanvivia.zultalks.talk.model;

import java.util.ArrayList;

public class TalkList extends ArrayList<Talk> {
	public int indexOf(String id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
