/*
 * Part of the stand-in server (see StandInServer): one HTTP request, with its query and form
 * parameters, its uploaded files and, for the app's encrypted requests, the decrypted JSON and
 * the user who sent it.
 */
package standin;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public static class Part {
		public String field;
		public String fileName;
		public byte[] data;
	}

	public String path;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final List<Part> files = new ArrayList<Part>();
	/** The decrypted "v" payload, or null for a plain request. */
	public JSONObject json;
	/** The user named by "t" (or by the login), or null. */
	public User user;

	public String param(String name) {
		return params.get(name);
	}

	/** A field of the payload that the app URL-encodes, decoded. */
	public String text(String key) throws Exception {
		return URLDecoder.decode(json.optString(key, ""), "UTF-8");
	}
}
