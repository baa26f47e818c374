/*
 * Part of the stand-in server (see StandInServer): the profile. The "profile" action answers a
 * member's photo state ("info"), the gender that can no longer change ("gender") and saves the
 * profile with an uploaded photo ("update"); /img/profile?id=..&code=..[&type=thumbNail] serves
 * the photo. A new photo waits for the operator's confirmation (User.photoConfirmed) before
 * others see it.
 */
package standin;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ProfileActions {

	private static final String GENDER_FIXED = "성별은 한번 저장하면 바꿀 수 없습니다.";
	private static final String[] REGIONS = {"서울", "경기", "인천", "강원", "충청", "대전", "전라", "광주", "경북", "대구", "경남", "부산", "제주"};
	private static final double[][] CENTERS = {{37.57, 126.98}, {37.27, 127.01}, {37.46, 126.71}, {37.88, 127.73}, {36.64, 127.49},
			{36.35, 127.38}, {35.82, 127.15}, {35.16, 126.85}, {36.57, 128.73}, {35.87, 128.6}, {35.23, 128.68}, {35.18, 129.08}, {33.5, 126.53}};
	private static final int THUMBNAIL = 100;

	public void register(StandInServer server) throws Exception {
		server.action("profile", request -> {
			User user = request.user;
			String type = request.json == null ? "" : request.json.optString("actionType");
			if (type.equals("info")) {
				User target = server.user(request.json.optString("targetId"));
				if (target == null) {
					return StandInServer.fail("회원 정보가 없습니다.");
				}
				return new JSONObject().put("result", "success")
						.put("photoYn", yn(target.photo != null))
						.put("photoConfirmYn", yn(target.photo != null && target.photoConfirmed))
						.put("photoCode", target == user || target.photoConfirmed ? target.photoCode : "")
						.put("myPhotoYn", yn(user.photo != null && user.photoConfirmed));
			} else if (type.equals("gender")) {
				return new JSONObject().put("result", "success")
						.put("sex", user.gender.equals("남") ? "M" : user.gender.equals("여") ? "F" : "").put("msg", GENDER_FIXED);
			} else if (type.equals("update")) {
				return update(request);
			}
			return StandInServer.fail("알 수 없는 요청입니다: profile " + type);
		});
		server.image("profile", this::image);
	}

	private static String yn(boolean yes) {
		return yes ? "Y" : "N";
	}

	private synchronized JSONObject update(Request request) throws Exception {
		User user = request.user;
		String nickname = request.text("nickname");
		String intro = request.text("intro");
		String sex = request.json.optString("sex");
		String gender = sex.equals("M") ? "남" : sex.equals("F") ? "여" : "";
		if (nickname.length() < 2 || nickname.length() > 8 || gender.equals("") || intro.equals("")) {
			return StandInServer.fail("프로필 정보가 올바르지 않습니다.");
		}
		if (!user.gender.equals("") && !user.gender.equals(gender)) {
			return StandInServer.fail(GENDER_FIXED);
		}
		if (!request.files.isEmpty()) {
			byte[] photo = request.files.get(0).data;
			if (ImageIO.read(new ByteArrayInputStream(photo)) == null) {
				return StandInServer.fail("사진을 읽을 수 없습니다.");
			}
			user.photo = photo;
			user.photoCode = UUID.randomUUID().toString().substring(0, 8);
			user.photoConfirmed = false;
		}
		user.nickname = nickname;
		user.gender = gender;
		user.birthYear = request.json.getInt("birthYear");
		user.intro = intro;
		user.region = "전국";
		double best = Double.MAX_VALUE;
		for (int i = 0; user.latitude >= 0 && i < REGIONS.length; i++) {
			double d = Math.pow(user.latitude - CENTERS[i][0], 2) + Math.pow(user.longitude - CENTERS[i][1], 2);
			if (d < best) {
				best = d;
				user.region = REGIONS[i];
			}
		}
		return new JSONObject().put("result", "success").put("region", user.region);
	}

	/** The stored photo, or for type=thumbNail one scaled to fit THUMBNAIL pixels; 404 (null) for an unknown id or code. */
	private Object image(Request request) throws Exception {
		User user = StandInServer.get().user(request.param("id"));
		if (user == null || user.photo == null || !user.photoCode.equals(request.param("code"))) {
			return null;
		}
		if (!"thumbNail".equals(request.param("type"))) {
			return user.photo;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(user.photo));
		double f = Math.min(1, (double) THUMBNAIL / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * f)), h = Math.max(1, (int) (image.getHeight() * f));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		small.createGraphics().drawImage(image, 0, 0, w, h, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}
}
