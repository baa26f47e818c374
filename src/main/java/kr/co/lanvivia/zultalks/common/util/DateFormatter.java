package kr.co.lanvivia.zultalks.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the server's "yyyy-MM-dd HH:mm:ss" dates for the screens. A date that does not parse
 * gives an empty text.
 */
public class DateFormatter {

	private Date date;

	public DateFormatter() {
	}

	public DateFormatter(String dateText) {
		setDate(dateText);
	}

	public void setDate(String dateText) {
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).parse(dateText);
		} catch (Exception e) {
			date = null;
		}
	}

	private String pattern(String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.KOREA).format(date);
	}

	/** e.g. "2024년 5월 3일 금요일", the conversation's day header. */
	public String getDateText() {
		return pattern("yyyy년 M월 d일 EEEE");
	}

	/** e.g. "오후 3:05". */
	public String getTimeText() {
		return pattern("a h:mm");
	}

	/** The time for a date of today, else the day, as the conversation list shows it. */
	public String format() {
		if (date != null && pattern("yyyyMMdd").equals(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date()))) {
			return getTimeText();
		}
		return pattern("M월 d일");
	}

	/** e.g. "5분 전", how long ago the date was. */
	public String toRelativeTime() {
		if (date == null) {
			return "";
		}
		long minutes = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 60000);
		if (minutes < 1) {
			return "방금";
		} else if (minutes < 60) {
			return minutes + "분 전";
		} else if (minutes < 60 * 24) {
			return (minutes / 60) + "시간 전";
		}
		return (minutes / (60 * 24)) + "일 전";
	}
}
