package kr.co.lanvivia.zultalks.message.model;

/** One conversation row of the 쪽지 list; the photo fields hold once detailLoaded is set. */
public class MessageListItem {
	public String targetId, nickname, sex, distance, msg, regDate, photoYn, photoFriendYn, profileCode;
	public int birthYear, unConfirmCount;
	public boolean detailLoaded;
}
