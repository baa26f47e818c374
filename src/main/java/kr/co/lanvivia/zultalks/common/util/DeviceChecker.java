package kr.co.lanvivia.zultalks.common.util;

import java.io.File;

/**
 * Tells a rooted device, which the app does not run on.
 */
public class DeviceChecker {

	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk"};

	public static boolean isBlocked() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
