/*
 * Part of the stand-in server (see StandInServer): the server's own settings, which the notice
 * and the login hand to the app. Tests may change them.
 */
package standin;

public class Settings {
	public static String packageName = "kr.co.lanvivia.zultalks";
	public static int version = 1;
	public static String updateMsg = "새 버전이 나왔습니다. 업데이트 하시겠습니까?";
	public static String adList = "adlib";
	public static String pattern = "(시발|씨발|개새끼)";
	public static String chatNoti = "건전한 대화를 나눠주세요.";
	public static String chatNotiUrl = "http://127.0.0.1/notice";
	public static boolean isAgreeDefault = false;
	public static int talkCnt = 20;
	public static int marketCnt = 20;
	public static int messagePoint = 10;
	public static int talkEventPoint = 100;
	public static boolean talkEvent = false;
	/** Shown by the app as a toast after the notice when not null. */
	public static String noticeToast = null;
	public static int startPoint = 100;
	/** The key the app encrypts its login with. */
	public static String loginKey = "YOUR_ENCRYPTION_KEY";
}
