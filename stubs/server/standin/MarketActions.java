/*
 * Part of the stand-in server (see StandInServer): the market board (action "market"). Posts are
 * kept newest first; a member has one post per category, which a later write edits in place.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MarketActions {

	static final List<String> CATEGORIES = Arrays.asList("mobile", "computer", "elecron", "luxury", "fashion", "coupon", "living", "beauty", "book", "game", "etc");

	private final List<JSONObject> posts = new ArrayList<JSONObject>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private int nextId = 1;
	private StandInServer server;

	public void register(StandInServer server) throws Exception {
		this.server = server;
		server.action("market", this::market);
		server.image("market", r -> photos.get(r.param("name")));
	}

	private synchronized Object market(Request request) throws Exception {
		JSONObject in = request.json;
		String type = in.optString("actionType");
		String category = in.optString("category");
		if (type.equals("list")) {
			JSONArray rows = new JSONArray();
			int skip = in.optInt("offset");
			for (JSONObject post : posts) {
				if (rows.length() < in.optInt("count") && (category.equals("all") || category.equals(post.getString("category"))) && skip-- <= 0) {
					User writer = server.user(post.getString("userid"));
					rows.put(new JSONObject(post.toString()).put("nickname", writer.nickname).put("gender", writer.gender)
							.put("age", Calendar.getInstance().get(Calendar.YEAR) - writer.birthYear + 1));
				}
			}
			return rows;
		}
		if (type.equals("myTalk")) {
			JSONObject post = find(request.user, category);
			return post == null ? new JSONObject().put("result", "none")
					: new JSONObject().put("result", "success").put("category", category).put("content", post.getString("content"));
		}
		if (type.equals("write")) {
			// The app doubles single quotes for an SQL literal; the stored text has them single.
			String content = request.text("content").replace("''", "'");
			String refusal = !CATEGORIES.contains(category) ? "카테고리를 선택해주세요."
					: content.length() < 1 || content.length() > 200 ? "내용의 길이는 1~200자 입니다."
					: Pattern.compile(Settings.pattern, Pattern.CASE_INSENSITIVE).matcher(content).find() ? "부적합 내용입니다." : null;
			if (refusal != null) {
				return new JSONObject().put("result", refusal).put("close", false);
			}
			JSONObject post = find(request.user, category);
			String result = "수정되었습니다.";
			if (post == null) {
				post = new JSONObject().put("_id", Integer.toString(nextId++)).put("userid", request.user.id).put("category", category).put("photo", "");
				posts.add(0, post);
				result = "등록되었습니다.";
			}
			post.put("writer", request.text("nickname")).put("content", content)
					.put("latitude", in.optDouble("latitude")).put("longitude", in.optDouble("longitude"));
			for (Request.Part part : request.files) {
				if (part.field.equals("uploadedfile")) {
					String name = post.getString("_id") + "_" + photos.size();
					photos.put(name, part.data);
					post.put("photo", name);
				}
			}
			return new JSONObject().put("result", result);
		}
		if (type.equals("delete")) {
			for (JSONObject post : posts) {
				if (post.getString("_id").equals(in.optString("idx"))) {
					if (!post.getString("userid").equals(request.user.id)) {
						return StandInServer.fail("본인의 게시물만 삭제할 수 있습니다.");
					}
					posts.remove(post);
					return new JSONObject().put("result", "delete");
				}
			}
			return StandInServer.fail("없는 게시물입니다.");
		}
		return StandInServer.fail("알 수 없는 요청입니다: market " + type);
	}

	private JSONObject find(User user, String category) throws Exception {
		for (JSONObject post : posts) {
			if (post.getString("userid").equals(user.id) && post.getString("category").equals(category)) {
				return post;
			}
		}
		return null;
	}
}
