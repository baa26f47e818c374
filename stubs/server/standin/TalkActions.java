/*
 * Part of the stand-in server (see StandInServer): the talk board, action "talk" with actionType
 * list, write, myTalk, delete and report, and the talk photos (/img/talk?idx=..).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TalkActions {

	/** The reports received: idx, userid (reporter), content, reason. */
	public static final List<JSONObject> reports = new ArrayList<JSONObject>();
	/** While on, a new photo waits for a check ("C") before it is shown. */
	public static boolean checkPhotos;

	private static class Talk {
		int idx;
		User user;
		String content;
		double latitude, longitude;
		boolean showProfile;
		byte[] photo;
		String photoFlag = "N";
		long time = System.currentTimeMillis();
	}

	private final List<Talk> talks = new ArrayList<Talk>();
	private final Set<String> rewarded = new HashSet<String>();
	private int nextIdx = 1;

	public void register(StandInServer server) throws Exception {
		server.action("talk", this::talk);
		server.image("talk", this::photo);
	}

	private synchronized Object talk(Request request) throws Exception {
		User user = request.user;
		if (user == null) {
			return StandInServer.fail("인증에 실패하였습니다.");
		}
		JSONObject in = request.json;
		String type = in.optString("actionType");
		if (type.equals("list")) {
			JSONArray rows = new JSONArray();
			int lastIdx = in.optInt("lastIdx", Integer.MAX_VALUE);
			for (int i = talks.size() - 1; i >= 0 && rows.length() < in.optInt("length", Settings.talkCnt); i--) {
				if (talks.get(i).idx < lastIdx) {
					rows.put(row(talks.get(i), in.optDouble("latitude", -1), in.optDouble("longitude", -1)));
				}
			}
			return rows;
		} else if (type.equals("write")) {
			Talk talk = new Talk();
			talk.idx = nextIdx++;
			talk.user = user;
			// The app doubles single quotes for the server's SQL; stored, they are single again.
			talk.content = request.text("content").replace("''", "'");
			talk.latitude = in.optDouble("latitude", -1);
			talk.longitude = in.optDouble("longitude", -1);
			talk.showProfile = in.optString("showProfilePhotoYN").equals("Y");
			for (Request.Part part : request.files) {
				if (part.field.equals("uploadedfile")) {
					talk.photo = part.data;
					talk.photoFlag = checkPhotos ? "C" : "Y";
				}
			}
			talks.add(talk);
			JSONObject reply = new JSONObject().put("result", "게시물이 등록되었습니다.");
			if (Settings.talkEvent && rewarded.add(user.id)) {
				user.points += Settings.talkEventPoint;
				reply.put("result", "게시물이 등록되었습니다. 이벤트 " + Settings.talkEventPoint + "포인트가 지급되었습니다.").put("point", user.points);
			}
			return reply;
		} else if (type.equals("myTalk")) {
			JSONObject reply = new JSONObject().put("result", "success").put("content", "");
			for (Talk talk : talks) {
				if (talk.user == user) {
					reply.put("content", talk.content).put("isShowProfilePhoto", talk.showProfile);
				}
			}
			return reply;
		}
		Talk talk = find(in.optString(type.equals("report") ? "targetid" : "idx"));
		if (talk == null) {
			return StandInServer.fail("존재하지 않는 게시물입니다.");
		} else if (type.equals("delete")) {
			if (talk.user != user) {
				return StandInServer.fail("본인의 게시물만 삭제할 수 있습니다.");
			}
			talks.remove(talk);
			return new JSONObject().put("result", "delete");
		} else if (type.equals("report")) {
			String reason = request.text("reportContent").trim();
			if (reason.isEmpty()) {
				return StandInServer.fail("신고 사유를 입력해주세요.");
			}
			reports.add(new JSONObject().put("idx", talk.idx).put("userid", user.id).put("content", request.text("content")).put("reason", reason));
			return new JSONObject().put("result", "success");
		}
		return StandInServer.fail("알 수 없는 요청입니다: talk " + type);
	}

	private synchronized Object photo(Request request) {
		Talk talk = find(request.param("idx"));
		return talk == null ? null : talk.photo;
	}

	private Talk find(String idx) {
		for (Talk talk : talks) {
			if (String.valueOf(talk.idx).equals(idx)) {
				return talk;
			}
		}
		return null;
	}

	/** One talk as the app's Talk reads it; the distance is km from the reader, to one decimal. */
	private JSONObject row(Talk talk, double latitude, double longitude) throws Exception {
		User user = talk.user;
		double rad = Math.PI / 180;
		double a = Math.pow(Math.sin((talk.latitude - latitude) * rad / 2), 2)
				+ Math.cos(latitude * rad) * Math.cos(talk.latitude * rad) * Math.pow(Math.sin((talk.longitude - longitude) * rad / 2), 2);
		double km = 12742 * Math.asin(Math.sqrt(a));
		int age = Calendar.getInstance().get(Calendar.YEAR) - user.birthYear + 1;
		return new JSONObject()
				.put("id", String.valueOf(talk.idx))
				.put("userId", user.id)
				.put("userName", user.nickname)
				.put("content", talk.content)
				.put("distance", String.valueOf(Math.round(km * 10) / 10.0))
				.put("prefix", new SimpleDateFormat("MM/dd HH:mm").format(new Date(talk.time)))
				.put("info", user.gender + age + "세")
				.put("photoFlag", talk.photoFlag)
				.put("profileFlag", talk.showProfile ? "Y" : "N")
				.put("profileFlag2", user.photo != null ? "Y" : "N")
				.put("profileVisible", user.photoConfirmed ? "Y" : "N")
				.put("profileExtra", user.photoCode);
	}
}
