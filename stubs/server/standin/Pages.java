/*
 * Part of the stand-in server (see StandInServer): the web pages the app shows in its web views.
 * The pages call the app's bridge "android" (wv.CAndroid: alert, toast, close).
 */
package standin;

public class Pages {

	private static final String[][] GIFTS = {{"heart", "하트"}, {"rose", "장미"}, {"cake", "케이크"}};

	public void register(StandInServer server) throws Exception {
		server.page("/chat/webview/talkNotice.php", r -> page("토크 안내",
				"<p>욕설, 음란, 광고, 연락처가 담긴 토크는 지워지고 이용이 제한됩니다.</p>"
				+ "<p>토크 이벤트에 참여하면 " + Settings.talkEventPoint + " 포인트를 드립니다.</p>"));
		server.page("/chat/webview/marketNotice.php", r -> page("장터 안내",
				"<p>거래는 직접 만나 물건을 확인한 뒤 하세요. 선입금 요구는 사기일 수 있습니다.</p>"
				+ "<p>판매 금지 물품, 광고 글은 지워집니다.</p>"));
		server.page("/chat/webview/terms.php", r -> page("이용약관",
				"<p>1. 만 14세 이상만 이용할 수 있습니다.</p><p>2. 위치는 주변 사용자 찾기와 거리 표시에만 씁니다.</p>"
				+ "<p>3. 욕설, 음란물, 광고, 사기는 이용 제한 사유입니다.</p>"));
		server.page("/chat/webview/more.php", r -> {
			User u = server.user(r.param("userid"));
			return u == null ? null : page("더보기",
					"<p>" + esc(u.nickname) + " 님, 보유 포인트 " + u.points + "P</p>"
					+ "<p><button onclick=\"android.alert('공지사항', '" + esc(Settings.chatNoti).replace("'", "\\'") + "')\">공지사항</button></p>"
					+ "<p><a href=\"intent:#Intent;action=kr.co.lanvivia.zultalks.PROFILE;package=kr.co.lanvivia.zultalks;end\">프로필 설정</a></p>"
					+ "<p><a href=\"terms.php\">이용약관</a></p>");
		});
		server.page("/chat/webview/gift.php", r -> {
			User u = server.user(r.param("userid"));
			if (u == null) {
				return null;
			}
			StringBuilder items = new StringBuilder();
			for (String[] g : GIFTS) {
				items.append("<p><button onclick=\"send('").append(g[0]).append("')\">").append(g[1]).append("</button></p>");
			}
			return page("선물하기", "<p>보유 포인트 " + u.points + "P</p>" + items
					+ "<p><button onclick=\"android.close()\">닫기</button></p>"
					+ "<script>function send(item){var x=new XMLHttpRequest();x.open('POST','/chat/');"
					+ "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
					+ "x.onload=function(){var r=JSON.parse(x.responseText);"
					+ "if(r.result=='success'){android.toast('선물을 보냈습니다.');android.close();}else{android.alert('선물하기',r.msg);}};"
					+ "x.send('action=gift&userid=" + u.id + "&item='+item);}</script>");
		});
	}

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
