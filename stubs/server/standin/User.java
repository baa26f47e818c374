/*
 * Part of the stand-in server (see StandInServer): one member, as every part of the server sees
 * them. Gender is "남" or "여".
 */
package standin;

public class User {
	public String id;
	public String deviceId;
	public String token;
	public int points;
	public String status = "ok";
	public String xdate = "";
	public String mobile = "";
	public String regId = "";
	public String nickname = "";
	public String gender = "";
	public int birthYear;
	public String intro = "";
	public String region = "";
	public double latitude = -1;
	public double longitude = -1;
	public long lastAccess;
	/** The profile photo, its code (changes with each upload) and whether it was confirmed. */
	public byte[] photo;
	public String photoCode = "";
	public boolean photoConfirmed;
}
