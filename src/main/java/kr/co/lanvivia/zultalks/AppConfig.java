/*
 * Holds process-wide settings as mutable public static fields: server base URLs, page sizes, a
 * coordinate pair starting at -1, image URL fields left empty, point values and a payment display
 * flag. Any class can overwrite them at run time, so what a reader sees depends on what ran
 * before.
 */
package kr.co.lanvivia.zultalks;

public class AppConfig {
	
	public static String chatUrl = "http://chat.messenger.example/";
	
	public static String siteUrl = "http://m.messenger.example/";
	
	public static String mobileUrl = "http://m.messenger.example/";
	
	public static String memoUrl = "http://memo.messenger.example/";
	
	public static int talkPageSize = 100;
	
	public static int marketPageSize = 100;
	
	public static double latitude = -1;
	
	public static double longitude = -1;
	
	public static String profileImgUrl = "";
	
	public static String talkImgUrl = "";
	
	public static String marketImgUrl = "";
	
	public static String chatImgUrl = "";

	public static int messagePoint = 90;
	
	public static int talkEventPoint = 100;
	
	public static boolean showExtraPayment = false;

}
