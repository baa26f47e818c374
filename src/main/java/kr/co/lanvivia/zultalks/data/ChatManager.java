package kr.co.lanvivia.zultalks.data;

import android.content.Context;

// SKELETON (issue 8 fills it)
public class ChatManager {
	public ChatManager(Context context, String key) { }
	public void setSelfInfo(String info) { }
	public void setTargetInfo(String info) { }
	public void setMessage(String type, String content) { }
	public void setPhotoPath(String path) { }
	public void sendText() { }
	public void sendPhoto() { }
	public void receiveMessages(String userId) { }
	public void saveOldMessage(String msg) { }
	public void deleteChat(String myId, String targetId) { }
	public void deleteNonFriendChats(String userId) { }
	public void markRead(String targetId, boolean all) { }
	public void markAllRead() { }
	public void reportChat() { }
	public int getUnreadCount() { return 0; }
}
