/*
 * Part of the stand-in server (see StandInServer): the 쪽지 on memoUrl. A 쪽지 costs
 * Settings.messagePoint points and waits here until its receiver fetches it; deleting a
 * conversation tells the other side on its next fetch. Also the chat photos (/img/chat?name=
 * Base64 of the stored name) and the device confirmation of an "otp" push.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoActions {

	/** The OTPs pushed to members, by user id, until their device confirms one. */
	public static final Map<String, String> otps = new HashMap<String, String>();
	/** Reported conversations: userid, targetid, content. */
	public static final List<JSONObject> reports = new ArrayList<JSONObject>();

	private StandInServer server;
	private final List<JSONObject> waiting = new ArrayList<JSONObject>();
	private final Map<String, Set<String>> deleted = new HashMap<String, Set<String>>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

	public void register(StandInServer server) throws Exception {
		this.server = server;
		server.action("memoSend", this::send);
		server.action("memoList", this::list);
		server.action("memoDelete", this::delete);
		server.action("memoReport", this::report);
		server.action("deviceConfirm", this::confirm);
		server.image("chat", r -> photos.get(new String(Base64.getDecoder().decode(r.param("name").replace(' ', '+')), "UTF-8")));
	}

	private synchronized Object send(Request r) throws Exception {
		User target = server.user(r.text("targetid"));
		if (target == null) {
			return StandInServer.fail("없는 회원입니다.");
		}
		if (r.user.points < Settings.messagePoint) {
			return StandInServer.fail("포인트가 부족합니다. 쪽지 1통에 " + Settings.messagePoint + "포인트가 필요합니다.");
		}
		String type = r.text("msgType"), msg = r.text("msg");
		if (type.equals("photo")) {
			if (r.files.isEmpty()) {
				return StandInServer.fail("사진이 없습니다.");
			}
			msg = "memo" + r.user.id + "_" + System.nanoTime() + ".jpg";
			photos.put(msg, r.files.get(0).data);
		}
		r.user.points -= Settings.messagePoint;
		String regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		waiting.add(new JSONObject().put("to", target.id).put("userid", r.user.id).put("nickname", r.user.nickname)
				.put("gender", r.user.gender).put("birthYear", r.user.birthYear).put("latitude", r.user.latitude)
				.put("longitude", r.user.longitude).put("msgType", type).put("msg", msg).put("regDate", regDate));
		return new JSONObject().put("result", "ok").put("msg", "쪽지를 보냈습니다.").put("point", r.user.points)
				.put("content", msg).put("regDate", regDate);
	}

	/** The 쪽지 waiting for the user, and the members who deleted their conversation with them. */
	private synchronized Object list(Request r) throws Exception {
		JSONArray list = new JSONArray();
		for (Iterator<JSONObject> it = waiting.iterator(); it.hasNext();) {
			JSONObject memo = it.next();
			if (memo.optString("to").equals(r.user.id)) {
				list.put(memo);
				it.remove();
			}
		}
		Set<String> gone = deleted.remove(r.user.id);
		return new JSONObject().put("result", "ok").put("list", list).put("deleted", new JSONArray(gone == null ? new ArrayList<String>() : gone));
	}

	/** targetids: the conversations the user deleted, comma separated. */
	private synchronized Object delete(Request r) throws Exception {
		for (String id : r.text("targetids").split(",")) {
			String me = r.user.id;
			waiting.removeIf(m -> m.optString("to").equals(id) && m.optString("userid").equals(me)
					|| m.optString("to").equals(me) && m.optString("userid").equals(id));
			deleted.computeIfAbsent(id, k -> new LinkedHashSet<String>()).add(me);
		}
		return new JSONObject().put("result", "ok");
	}

	private synchronized Object report(Request r) throws Exception {
		reports.add(new JSONObject().put("userid", r.user.id).put("targetid", r.text("targetid")).put("content", r.text("content")));
		return new JSONObject().put("result", "ok").put("msg", "신고가 접수되었습니다.");
	}

	private synchronized Object confirm(Request r) throws Exception {
		String otp = otps.get(r.param("userid"));
		if (otp == null || !otp.equals(r.param("otp"))) {
			return StandInServer.fail("인증번호가 맞지 않습니다.");
		}
		otps.remove(r.param("userid"));
		return new JSONObject().put("result", "ok");
	}
}
