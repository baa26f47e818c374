/*
 * Keeps one conversation's state in fields and moves 쪽지 between the local SQLite tables and the
 * memo server. Callers set the infos and the message before a send. send stores a pending row,
 * then posts the AES-encrypted request in an AsyncTask; on the UI thread the callback either
 * confirms the row with the server's content and date or deletes it. receiveMessages pulls new 쪽지
 * on a background thread and files each one as unread, and the delete, read and report methods act
 * on both tables by target id.
 */
package kr.co.lanvivia.zultalks.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.widget.Toast;

import com.netlib.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.lanvivia.zultalks.AppConfig;
import kr.co.lanvivia.zultalks.common.util.ActivityHelper;
import kr.co.lanvivia.zultalks.common.util.AesEncryptor;
import kr.co.lanvivia.zultalks.ui.MainActivity;

/**
 * Moves 쪽지 between the local chat and chatList tables and the memo server. Infos are
 * "id///nickname///gender///age[///distance]"; sex is stored as "M"/"F", the age as the birth year.
 * A row of mine with regDate "0" waits for the server's confirmation.
 */
public class ChatManager {

	private Context context;
	private String key;
	private MemoDbHelper dbHelper;

	/**
	 * These defaults hold until setSelfInfo runs. myId is also the "t" parameter of every post,
	 * which is why the methods that post set it first.
	 */
	private String myId = "", myNickname = "", mySex = "F", myBirthYear = "0";
	/**
	 * The target fields are shared by sends, receives and reports, and receiveMessages overwrites
	 * them for each incoming 쪽지.
	 */
	private String targetId, targetNickname, targetSex, targetBirthYear, distance = "";
	private String msgType, msg, photoPath;

	public ChatManager(Context context, String key) {
		this.context = context;
		this.key = key;
		dbHelper = new MemoDbHelper(context);
	}

	/**
	 * Only "남" or "M" map to "M"; any other text, "여" included, becomes "F".
	 */
	private static String sex(String gender) {
		return gender.equals("남") || gender.equals("M") ? "M" : "F";
	}

	/**
	 * Turns an age text into a birth year: in year Y, age 25 gives Y-24. A non-numeric age gives
	 * "0".
	 */
	private static String birthYear(String age) {
		try {
			return "" + ActivityHelper.toBirthYear(Integer.parseInt(age));
		} catch (Exception e) {
			return "0";
		}
	}

	public void setSelfInfo(String info) {
		// Expects at least four ///-separated parts; fewer throw ArrayIndexOutOfBoundsException.
		String[] p = info.split("///");
		myId = p[0];
		myNickname = p[1];
		mySex = sex(p[2]);
		myBirthYear = birthYear(p[3]);
	}

	public void setTargetInfo(String info) {
		String[] p = info.split("///");
		targetId = p[0];
		targetNickname = p[1];
		targetSex = sex(p[2]);
		targetBirthYear = birthYear(p[3]);
		// The fifth part is optional. Only an all-digit distance gets the unit, so "3" becomes
		// "3km" while "" or "3km" stay as they are.
		distance = p.length > 4 ? p[4] : "";
		if (distance.matches("\\d+")) {
			distance += "km";
		}
	}

	public void setMessage(String type, String content) {
		msgType = type;
		msg = content;
	}

	public void setPhotoPath(String path) {
		photoPath = path;
	}

	public void sendText() {
		send(null);
	}

	public void sendPhoto() {
		send(photoPath);
	}

	/** Stores the 쪽지 as sending ("전송중..") and confirms it with the server's date, or drops it. */
	private void send(String file) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The row is written and the database is closed before the request starts, so the callback
		// reopens it. A failed insert returns -1, which fails the callback's pending > 0 check.
		long idx = insertChat(db, true, "0");
		db.close();
		request(file, idx, "action", "memoSend", "targetid", targetId, "msgType", msgType, "msg", msg);
	}

	private long insertChat(SQLiteDatabase db, boolean mine, String regDate) {
		String[] me = {myId, myNickname, mySex, myBirthYear}, other = {targetId, targetNickname, targetSex, targetBirthYear};
		String[] from = mine ? me : other, to = mine ? other : me;
		SQLiteStatement st = db.compileStatement("INSERT INTO chat VALUES (null,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		st.bindAllArgsAsStrings(new String[] {from[0], from[1], from[2], from[3], to[0], to[1], to[2], to[3],
				distance, msgType, msg, regDate, mine ? "Y" : "N"});
		// Returns the new row id, which send keeps as the pending idx.
		return st.executeInsert();
	}

	/** The target's conversation row takes the last 쪽지; unread adds to its unread count. */
	private void saveList(SQLiteDatabase db, int unread, String regDate) {
		// targetId comes last to match both the WHERE clause and the INSERT's column order, so one
		// argument array fits both statements.
		String[] args = {targetNickname, targetSex, targetBirthYear, distance, msgType, msg, regDate, "" + unread, targetId};
		SQLiteStatement st = db.compileStatement("UPDATE chatList SET targetNickname=?, targetSex=?, targetBirthYear=?"
				+ ", distance=?, msgType=?, msg=?, regDate=?, unConfirmCnt=unConfirmCnt+? WHERE targetid=?");
		st.bindAllArgsAsStrings(args);
		// With no row for the target, the conversation is created and unread becomes its starting
		// count.
		if (st.executeUpdateDelete() == 0) {
			st = db.compileStatement("INSERT INTO chatList (targetNickname, targetSex, targetBirthYear, distance, msgType"
					+ ", msg, regDate, unConfirmCnt, targetid) VALUES (?,?,?,?,?,?,?,?,?)");
			st.bindAllArgsAsStrings(args);
			st.executeInsert();
		}
	}

	private void removeChat(SQLiteDatabase db, String id) {
		// Removes 쪽지 in both directions with that user.
		db.execSQL("DELETE FROM chat WHERE userid=? OR targetid=?", new Object[] {id, id});
		db.execSQL("DELETE FROM chatList WHERE targetid=?", new Object[] {id});
	}

	private String post(String file, String... params) throws Exception {
		JSONObject json = new JSONObject();
		// params alternate name and value. Each value is URL-encoded before it goes into the JSON,
		// and the whole JSON is then encrypted with the login key and sent as v.
		for (int i = 0; i < params.length; i += 2) {
			json.put(params[i], URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpConnection con = new HttpConnection(context);
		con.setUrl(AppConfig.memoUrl);
		con.setUsePost(true);
		con.addParam("v", AesEncryptor.encode(new AesEncryptor(key).encrypt(json.toString())));
		// t is sent in clear beside the encrypted v.
		con.addParam("t", myId);
		if (file != null) {
			// The part name carries the file's base name after a comma, for example
			// "uploadedfile,a.jpg".
			con.addFile("uploadedfile," + new File(file).getName(), new FileInputStream(file));
		}
		con.connect();
		return con.getResponse();
	}

	/** Sends in the background and shows the server's message; pending is the row a send waits on. */
	private void request(final String file, final long pending, final String... params) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... v) {
				try {
					// Any network, encryption or parse failure becomes null, which the callback
					// treats as an error.
					return new JSONObject(post(file, params));
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// Only a send passes a row id; deletes and reports pass 0 and touch no row.
				if (pending > 0) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// On confirmation, the row takes the server's content and date, leaving the
					// "0" pending state. The conversation row is then updated, using the target
					// fields as they are at this moment, without adding unread.
					if (result != null && result.optString("result").equals("ok")) {
						msg = result.optString("content");
						String regDate = result.optString("regDate");
						// Points stay unchanged when the answer carries none.
						ChatSocket.points = result.optInt("point", ChatSocket.points);
						db.execSQL("UPDATE chat SET msg=?, regDate=? WHERE idx=?", new Object[] {msg, regDate, pending});
						saveList(db, 0, regDate);
					} else {
						// Without confirmation, the pending row is dropped.
						db.execSQL("DELETE FROM chat WHERE idx=?", new Object[] {pending});
					}
					db.close();
				}
				// A null result shows the generic error; an empty msg from the server shows no
				// toast.
				String text = result == null ? "서버와 통신 중 오류가 발생하였습니다." : result.optString("msg");
				if (text.length() > 0) {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/** Fetches the new 쪽지 as MainActivity.syncThread, unless that fetch is still running. */
	public void receiveMessages(final String userId) {
		// Returns at once while the previous fetch thread is still running.
		if (MainActivity.syncThread.isAlive()) {
			return;
		}
		myId = userId;
		MainActivity.syncThread = new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(post(null, "action", "memoList"));
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Deletions are applied before the new 쪽지 are stored.
					JSONArray deleted = json.getJSONArray("deleted");
					for (int i = 0; i < deleted.length(); i++) {
						removeChat(db, deleted.getString(i));
					}
					JSONArray list = json.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject m = list.getJSONObject(i);
						targetId = m.getString("userid");
						// 쪽지 from blocked senders are skipped.
						if (FriendManager.isBlocked(targetId)) {
							continue;
						}
						targetNickname = m.getString("nickname");
						targetSex = sex(m.getString("gender"));
						targetBirthYear = m.getString("birthYear");
						// The distance is recomputed from the current position, in whole
						// kilometres.
						distance = ActivityHelper.getDistance(m.getDouble("latitude"), m.getDouble("longitude")) + "km";
						setMessage(m.getString("msgType"), m.getString("msg"));
						// Each received 쪽지 is stored unread and adds 1 to its conversation's
						// count.
						insertChat(db, false, m.getString("regDate"));
						saveList(db, 1, m.getString("regDate"));
					}
					db.close();
				} catch (Exception e) {
					// An exception stops the remaining 쪽지 of this pass and is only printed.
					e.printStackTrace();
				}
			}
		};
		MainActivity.syncThread.start();
	}

	/** A pushed 쪽지 stored straight from the push (set the infos first). */
	public void saveOldMessage(String msg) {
		setMessage("text", msg);
		// Stamped with the device's current time, in the server's date format.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		insertChat(db, false, now);
		saveList(db, 1, now);
		db.close();
	}

	/** Deletes the conversation here and, through the server, on the other side. */
	public void deleteChat(String myId, String targetId) {
		this.myId = myId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		removeChat(db, targetId);
		db.close();
		// Sent with pending 0, so the callback only shows the server's message.
		request(null, 0, "action", "memoDelete", "targetids", targetId);
	}

	/** Deletes every conversation with someone who is not a friend, here and on the server. */
	public void deleteNonFriendChats(String userId) {
		myId = userId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Selects conversations whose target has no friend row of type 'friend'.
		Cursor cursor = db.rawQuery("SELECT targetid FROM chatList WHERE targetid NOT IN (SELECT targetid FROM friend WHERE type='friend')", null);
		String ids = "";
		while (cursor.moveToNext()) {
			// Builds a comma-separated list, for example "12,34", which is sent as one targetids
			// value.
			ids += (ids.length() > 0 ? "," : "") + cursor.getString(0);
		}
		cursor.close();
		for (String id : ids.split(",")) {
			removeChat(db, id);
		}
		db.close();
		// The server is asked only when at least one id was found.
		if (ids.length() > 0) {
			request(null, 0, "action", "memoDelete", "targetids", ids);
		}
	}

	/** Marks the target's 쪽지 read (whether or not the conversation still holds rows). */
	public void markRead(String targetId, boolean empty) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only 쪽지 sent by the target are marked; my own rows keep their flag.
		db.execSQL("UPDATE chat SET confirmYN='Y' WHERE userid=?", new Object[] {targetId});
		db.execSQL("UPDATE chatList SET unConfirmCnt=0 WHERE targetid=?", new Object[] {targetId});
		db.close();
	}

	public void markAllRead() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE chat SET confirmYN='Y'");
		db.execSQL("UPDATE chatList SET unConfirmCnt=0");
		db.close();
	}

	/** Sends the conversation with the target to the server. */
	public void reportChat() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Takes rows in insertion order, each written as "nickname: msg" on its own line, for the
		// target set by setTargetInfo.
		Cursor cursor = db.rawQuery("SELECT nickname, msg FROM chat WHERE userid=? OR targetid=? ORDER BY idx", new String[] {targetId, targetId});
		String content = "";
		while (cursor.moveToNext()) {
			content += cursor.getString(0) + ": " + cursor.getString(1) + "\n";
		}
		cursor.close();
		db.close();
		request(null, 0, "action", "memoReport", "targetid", targetId, "content", content);
	}

	public int getUnreadCount() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The total of all conversations' unread counts.
		Cursor cursor = db.rawQuery("SELECT SUM(unConfirmCnt) FROM chatList", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
