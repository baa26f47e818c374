/*
 * Defines the local SQLite database memo.db at schema version 3, with tables chat, chatList and
 * friend. onCreate builds all three for a new install. onUpgrade rebuilds the chat tables when
 * coming from version 1, and adds only the friend table when coming from version 2.
 */
package kr.co.lanvivia.zultalks.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDbHelper extends SQLiteOpenHelper {

	
	public MemoDbHelper(Context context) {
		// Existing databases below version 3 go through onUpgrade on first open; new ones go
		// through onCreate.
		super(context, "memo.db", null, 3);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE chat (idx INTEGER PRIMARY KEY"
				+ ", userid VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", nickname VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", sex CHAR(1) NOT NULL DEFAULT 'F', birthYear INTEGER NOT NULL DEFAULT 0"
				+ ",targetid VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", targetNickname VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", targetSex CHAR(1) NOT NULL DEFAULT 'F', targetBirthYear INTEGER NOT NULL DEFAULT 0"
				+ ",distance VARCHAR(10) NOT NULL DEFAULT ''"
				+ ", msgType VARCHAR(10) NOT NULL DEFAULT ''"
				+ ", msg TEXT NOT NULL DEFAULT ''"
				+ ", regDate DATETIME NOT NULL DEFAULT 0, confirmYN CHAR(1) NOT NULL DEFAULT 'N');");
		
		// SQLite index names share one namespace per database, so names like idx, userid and
		// targetid cannot be reused on another table.
		db.execSQL("CREATE INDEX idx ON chat(idx DESC);");
		db.execSQL("CREATE INDEX userid ON chat(userid ASC);");
		db.execSQL("CREATE INDEX confirmYN ON chat(confirmYN ASC);");
		
		
		db.execSQL("CREATE TABLE chatList (idx INTEGER PRIMARY KEY"
				+ ", targetid VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", targetNickname VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", targetSex CHAR(1) NOT NULL DEFAULT 'F', targetBirthYear INTEGER NOT NULL DEFAULT 0"
				+ ",distance VARCHAR(10) NOT NULL DEFAULT ''"
				+ ", unConfirmCnt INTEGER NOT NULL DEFAULT 0"
				+ ", msgType VARCHAR(10) NOT NULL DEFAULT ''"
				+ ", msg TEXT NOT NULL DEFAULT ''"
				+ ", regDate DATETIME NOT NULL DEFAULT 0);");

		
		db.execSQL("CREATE TABLE friend (idx INTEGER PRIMARY KEY"
				+ ", type VARCHAR(10) NOT NULL DEFAULT ''"
				+ ", targetid VARCHAR(30) NOT NULL DEFAULT ''"
				+ ", regDate DATETIME NOT NULL DEFAULT 0);");
		
		db.execSQL("CREATE INDEX targetid ON friend(targetid);");
		
		
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		// The branches do not fall through. From version 1, chat and chatList are dropped with
		// their rows and rebuilt by onCreate, which also creates the friend table.
		if(oldVersion == 1) {

			db.execSQL("DROP TABLE IF EXISTS chat");
			db.execSQL("DROP TABLE IF EXISTS chatList");
			
			onCreate(db);		

			// Only the presence of a table named memor decides whether both memos and memor get
			// the new flag column.
			Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name='memor';",null);
			
			int isTableExist = c.getCount();
			
			c.close();
			
			if(isTableExist > 0) {
				
				db.execSQL("alter table memos add flag varchar(10) not null default 'send';");
				db.execSQL("alter table memor add flag varchar(10) not null default 'receive';");

			}
		
			
		} else if(oldVersion == 2) {
			
			db.execSQL("CREATE TABLE friend (idx INTEGER PRIMARY KEY"
					+ ", type VARCHAR(10) NOT NULL DEFAULT ''"
					+ ", targetid VARCHAR(30) NOT NULL DEFAULT ''"
					+ ", regDate DATETIME NOT NULL DEFAULT 0);");
			
			db.execSQL("CREATE INDEX targetid ON friend(targetid);");
			
		}
		
		
	}
	
}
