package kr.co.lanvivia.zultalks;

public class AppConfig {
	
	public static String chatUrl = "http://chat.messenger.example/";
	
	public static String siteUrl = "http://m.messenger.example/";
	
	public static String mobileUrl = "http://m.messenger.example/";
	
	public static String memoUrl = "http://memo.messenger.example/";
	
	public static int thumbnailWidth = 100;
	
	public static int thumbnailHeight = 100;
	
	public static double latitude = -1;
	
	public static double longitude = -1;
	
	public static String userName = "";
	
	public static String userPhone = "";
	
	public static String userAddress = "";
	
	public static String userExtra = "";

	public static int jpegQuality = 90;
	
	public static int maxImageSize = 100;
	
	public static boolean debugMode = false;

}
