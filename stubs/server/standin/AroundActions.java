/*
 * Part of the stand-in server (see StandInServer): the around list, the members with a profile and
 * a position, closest to the asker's position or most recently seen first, one page at a time.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AroundActions {

	static final int PAGE = 100;

	public void register(StandInServer server) throws Exception {
		server.action("around", request -> list(server, request));
	}

	private Object list(StandInServer server, Request request) throws Exception {
		JSONObject in = request.json;
		if (in == null || !in.optString("actionType").equals("list") || !in.optString("type").matches("(near|recent)[FM]")) {
			return StandInServer.fail("알 수 없는 요청입니다.");
		}
		String type = in.getString("type");
		String gender = type.endsWith("F") ? "여" : "남";
		double lat = in.getDouble("latitude"), lon = in.getDouble("longitude");
		List<User> found = new ArrayList<User>();
		synchronized (server) {
			for (User u : server.users.values()) {
				if (u.gender.equals(gender) && !u.nickname.equals("") && u.latitude > 0 && u.longitude > 0) {
					found.add(u);
				}
			}
		}
		if (type.startsWith("near")) {
			found.sort(Comparator.comparingDouble(u -> Math.pow(u.latitude - lat, 2) + Math.pow((u.longitude - lon) * Math.cos(Math.toRadians(lat)), 2)));
		} else {
			found.sort(Comparator.comparingLong((User u) -> u.lastAccess).reversed());
		}
		JSONArray rows = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int start = Math.min(in.optInt("start"), found.size());
		for (User u : found.subList(start, Math.min(start + PAGE, found.size()))) {
			rows.put(new JSONObject().put("userId", u.id).put("nickname", u.nickname).put("gender", u.gender)
					.put("birth", u.birthYear).put("intro", u.intro)
					.put("photoYn", u.photo != null ? "Y" : "N").put("photoConfirmYn", u.photoConfirmed ? "Y" : "N")
					.put("photoName", u.photoCode).put("lastAccess", format.format(new Date(u.lastAccess)))
					.put("latitude", u.latitude).put("longitude", u.longitude));
		}
		return rows;
	}
}
