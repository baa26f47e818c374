package kr.co.lanvivia.zultalks.message.model;

// SKELETON (issue 8 fills it)
public class MessageListItem {
	public String targetId, nickname, sex, distance, msg, regDate, photoYn, photoFriendYn, profileCode;
	public int birthYear, unConfirmCount;
	public boolean detailLoaded;
}
