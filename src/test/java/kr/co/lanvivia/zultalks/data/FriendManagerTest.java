/*
 * Walks FriendManager's friend and block rules for two user ids, checking each returned message,
 * including the ones for repeated or invalid actions. loadFriends() reads the stored lists into
 * FriendManager's in-memory state, and each reload after changes shows that the state was written
 * to the database rather than kept only in memory. One block does two things, as the checks show:
 * blocking removes an existing friendship, and adding a blocked user as a friend unblocks them.
 */
package kr.co.lanvivia.zultalks.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {

	@Test
	public void friendAndBlockRulesKeepTheirStateInTheDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		// Loading first gives the checks below a known starting state read from the database.
		FriendManager.loadFriends(context);

		assertEquals("친구를 추가하였습니다.", FriendManager.addFriend(context, "7"));
		assertEquals("이미 추가된 친구입니다.", FriendManager.addFriend(context, "7"));

		// Blocking a friend removes the friendship first.
		assertEquals("상대방을 차단하였습니다.", FriendManager.blockUser(context, "7"));
		assertFalse(FriendManager.isFriend("7"));
		assertTrue(FriendManager.isBlocked("7"));
		assertEquals("이미 차단된 회원입니다.", FriendManager.blockUser(context, "7"));

		// Adding a blocked user unblocks them first.
		assertEquals("친구를 추가하였습니다.", FriendManager.addFriend(context, "7"));
		assertFalse(FriendManager.isBlocked("7"));
		assertEquals("차단된 상대가 아닙니다.", FriendManager.unblockUser(context, "7"));

		FriendManager.blockUser(context, "8");
		// Reloading from the database must keep 7 as a friend and 8 as blocked.
		FriendManager.loadFriends(context);
		assertTrue(FriendManager.isFriend("7"));
		assertTrue(FriendManager.isBlocked("8"));

		assertEquals("차단 해제 하였습니다.", FriendManager.unblockUser(context, "8"));
		assertEquals("친구를 삭제하였습니다.", FriendManager.removeFriend(context, "7"));
		assertEquals("상대방이 친구가 아닙니다.", FriendManager.removeFriend(context, "7"));
		// After removal and unblocking, a reload must find neither entry left in the database.
		FriendManager.loadFriends(context);
		assertFalse(FriendManager.isFriend("7"));
		assertFalse(FriendManager.isBlocked("8"));
	}
}
