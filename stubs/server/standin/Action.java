/*
 * Part of the stand-in server (see StandInServer): one request handler. It returns a JSONObject or
 * JSONArray (sent as JSON), a String (sent as an HTML page) or a byte[] (sent as an image).
 */
package standin;

public interface Action {
	Object handle(Request request) throws Exception;
}
