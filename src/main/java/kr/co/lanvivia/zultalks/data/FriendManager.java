/*
 * Keeps two in-memory id lists, friends and blocked users, mirrored in the friend table of
 * MemoDbHelper's database, whose type column holds 'friend' or 'block'. loadFriends must run
 * before any other method, because the lists start null. Adding and blocking first move an id out
 * of the opposite list. Each writer opens a fresh database connection, changes the table, closes
 * it, and only then updates the list, returning a status string for display.
 */
package kr.co.lanvivia.zultalks.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FriendManager {

	static ArrayList<String> blockedIds;
	
	static ArrayList<String> friendIds;
	
	private static MemoDbHelper dbHelper;
	
	private static SQLiteDatabase database;
	
	
	public static String addFriend(Context context,String targetId) {
		
		String retVal = "친구 추가 중 오류가 발생하였습니다.";
		
		// A blocked id is unblocked first. If that worked, the method calls itself once and now
		// reaches the insert branch; otherwise it returns the error text.
		if(blockedIds.contains(targetId)) {
			
			unblockUser(context,targetId);
			
			retVal = blockedIds.contains(targetId) ? retVal : addFriend(context,targetId);
			
		} else if(friendIds.contains(targetId)) {
			
			retVal = "이미 추가된 친구입니다.";
			
		} else {

			try {
				
				dbHelper = new MemoDbHelper(context);
				
				database = dbHelper.getWritableDatabase();
				
				String sql = "INSERT INTO friend VALUES (null,'friend',?,datetime('now','localtime'));";
				
				database.execSQL(sql, new Object[] {targetId});

				database.close();
				
				// The list changes only after the insert succeeded, so a failed write leaves the
				// list and the table in step.
				friendIds.add(targetId);
				
				retVal = "친구를 추가하였습니다.";
				
			} catch(Exception e) {
				
				if(database != null && database.isOpen()) database.close();
			}
		}
		
		return retVal;
	}
	
	public static void loadFriends(Context context) {
		try {
			
			blockedIds = new ArrayList<String>();
			blockedIds.clear();
			
			friendIds = new ArrayList<String>();
			friendIds.clear();
			
			dbHelper = new MemoDbHelper(context);
			
			database = dbHelper.getWritableDatabase();
	
			Cursor cursor = database.rawQuery("SELECT * FROM friend;",null);
			
			int rowCount = cursor.getCount();
			
			cursor.moveToFirst();
			
			// The loop runs getCount times after moveToFirst, so an empty table leaves both lists
			// empty.
			for(int i=0;i<rowCount;i++) {

				String type = cursor.getString(cursor.getColumnIndex("type"));

				String targetId = cursor.getString(cursor.getColumnIndex("targetid"));
	
				
				// Rows whose type is neither friend nor block are ignored.
				if(type.equals("friend")) {
	
					friendIds.add(targetId);
					
				} else if(type.equals("block")) {
	
					blockedIds.add(targetId);
					
				}

				cursor.moveToNext();
				
			}
			
			
			cursor.close();
			
			database.close();
			
		} catch(Exception e) {
			
			// On failure the lists stay as newly created, possibly only partly filled.
			if(database != null && database.isOpen()) database.close();
		}
		
	}
	
	
	public static boolean isFriend(String targetId) {
		
		return friendIds.contains(targetId);
	}
	
	public static String blockUser(Context context,String targetId) {
		
		String retVal = "차단 중 오류가 발생하였습니다.";
		
		if(friendIds.contains(targetId)) {
			
			removeFriend(context,targetId);
			
			// This mirrors addFriend: the id is removed as a friend, then blocked by one recursive
			// call only if that removal worked.
			retVal = friendIds.contains(targetId) ? retVal : blockUser(context,targetId);
			
		} else if(blockedIds.contains(targetId)) {
			
			retVal = "이미 차단된 회원입니다.";
			
		} else {

			try {
				
				dbHelper = new MemoDbHelper(context);
				
				database = dbHelper.getWritableDatabase();
				
				String sql = "INSERT INTO friend VALUES (null,'block',?,datetime('now','localtime'));";
				
				database.execSQL(sql, new Object[] {targetId});

				database.close();
				
				blockedIds.add(targetId);
				
				retVal = "상대방을 차단하였습니다.";
				
			} catch(Exception e) {
				
				if(database != null && database.isOpen()) database.close();
			}
		}
		
		return retVal;
	
	}
	
	
	public static boolean isBlocked(String targetId) {
		
		return blockedIds.contains(targetId);
	}
	
	public static String removeFriend(Context context,String targetId) {
		String retVal = "상대방이 친구가 아닙니다.";
		
		if(friendIds.contains(targetId)) {
			
			retVal = "친구 삭제 중 오류가 발생하였습니다.";
			
			try {
				
				dbHelper = new MemoDbHelper(context);
				
				database = dbHelper.getWritableDatabase();
				
				// Deletes every friend row for the id, while the list removal below drops only its
				// first match.
				String sql = "DELETE FROM friend WHERE type='friend' and targetid=?;";
				
				database.execSQL(sql, new Object[] {targetId});

				database.close();
				
				friendIds.remove(targetId);
				
				retVal = "친구를 삭제하였습니다.";
				
			} catch(Exception e) {
				
				if(database != null && database.isOpen()) database.close();
			}
		}
		
		return retVal;
	}
	
	public static String unblockUser(Context context,String targetId) {
		String retVal = "차단된 상대가 아닙니다.";
		
		if(blockedIds.contains(targetId)) {
			
			retVal = "차단 해제 중 오류가 발생하였습니다.";
			
			try {
				
				dbHelper = new MemoDbHelper(context);
				
				database = dbHelper.getWritableDatabase();
				
				// Only block rows are deleted; a friend row for the same id stays in place.
				String sql = "DELETE FROM friend WHERE type='block' and targetid=?;";
				
				database.execSQL(sql, new Object[] {targetId});

				database.close();
				
				blockedIds.remove(targetId);
				
				retVal = "차단 해제 하였습니다.";
				
			} catch(Exception e) {
				
				if(database != null && database.isOpen()) database.close();
			}
		}
		
		return retVal;
	}
	
}
