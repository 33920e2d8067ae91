/*
 * Holds a dc:date value as a Calendar built from epoch milliseconds plus a zone ID, from an
 * existing Calendar, or from an ISO 8601 style string. Strings are tried against seven patterns in
 * order, and the index of the first match picks a builder that sets date, time and milliseconds in
 * the default zone, in UTC for a Z suffix, or in a GMT offset zone for a ±hh:mm suffix. getDateStr
 * formats the Calendar back into that same text form with its zone offset, and omitTimeZone copies
 * its wall-clock fields into a UTC Calendar.
 */
package jp.co.prirolix.dlna;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.prirolix.util.Logger;

public class DcDate {
	private static final String TAG = "DcDate";
	/**
	 * The list index is the case number in createCalendarFromString, so pattern N is handled by
	 * createCalendarPattern0N; reordering or adding entries must keep the two in step.
	 */
	private static List<String> dateMatchingPattern = new ArrayList<String>();
	static {
		// 正規表現パターン
		// YYYY-MM-DD
		// YYYY-MM-DDThh:mm:ss
		// YYYY-MM-DDThh:mm:ssZ
		// YYYY-MM-DDThh:mm:ss[+-]hh:mm
		// YYYY-MM-DDThh:mm:ss.msec
		// YYYY-MM-DDThh:mm:ss.msecZ
		// YYYY-MM-DDThh:mm:ss.msec[+-]hh:mm
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})Z$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\+|-)(\\d{2}):(\\d{2})$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})Z$");
		dateMatchingPattern.add("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})(\\+|-)(\\d{2}):(\\d{2})$");
	}
	/**
	 * May be the caller's own Calendar object, since setDate(Calendar) stores the reference.
	 */
	private	Calendar	m_date;

	/*
	 * コンストラクタ
	 */

	// ミリ秒とタイムゾーンから生成
	public DcDate(long dateMsec, String timeZoneId) {
		setDate(dateMsec, timeZoneId);
	}

	// 文字列から生成
	public DcDate(String date) {
		setDate(date);
	}

	// カレンダーから生成
	public DcDate(Calendar date) {
		setDate(date);
	}

	/*
	 * private メソッド
	 */

	private static int convertMonthStringToMonthValue(String monthStr) {
		// Turns a 1-based month into Calendar's 0-based value, e.g. "03" gives 2.
		int month = Integer.parseInt(monthStr);
		month--;
		return month;
	}

	private static Calendar createCalendarFromString(String date) {
		if(date == null) {
			return null;
		}

		Matcher m = null;
		int pattern = 0;
		// Patterns are compiled on every call and the first match wins; if none matches, the loop
		// ends with pattern equal to the list size, 7, which reaches the default case and returns
		// null.
		for(pattern = 0; pattern < dateMatchingPattern.size(); pattern++) {
			String p = dateMatchingPattern.get(pattern);
			Pattern pt = Pattern.compile(p);
			m = pt.matcher(date);
			// The ^ and $ anchors make find succeed only when the whole string matches.
			if(m.find()) {
				break;
			}
		}
		switch(pattern) {
		case 0:
			return createCalendarPattern00(m);
		case 1:
			return createCalendarPattern01(m);
		case 2:
			return createCalendarPattern02(m);
		case 3:
			return createCalendarPattern03(m);
		case 4:
			return createCalendarPattern04(m);
		case 5:
			return createCalendarPattern05(m);
		case 6:
			return createCalendarPattern06(m);
		default:
			return null;
		}
	}

	private static Calendar createCalendarPattern00(Matcher m) {
		int year;
		int month;
		int day;
		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
		} catch(NumberFormatException ex) {
			return null;
		}
		// No zone suffix, so the device's default zone is used; clear() zeroes the time and
		// millisecond fields so only the date is set.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day);

		return cal;
	}

	private static Calendar createCalendarPattern01(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
		} catch(NumberFormatException ex) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, hour, min, sec);

		return cal;
	}

	private static Calendar createCalendarPattern02(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
		} catch(NumberFormatException ex) {
			return null;
		}

		// A trailing Z means UTC.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day, hour, min, sec);

		return cal;
	}

	private static Calendar createCalendarPattern03(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
		} catch(NumberFormatException ex) {
			return null;
		}

		String sign = m.group(7);
		String zoneHour = m.group(8);
		String zoneMin = m.group(9);

		// Builds a custom zone ID from the offset, e.g. "+09:00" gives "GMT+0900" and "-05:30"
		// gives "GMT-0530".
		Calendar	cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (sign.equals("-") ? "-" : "+") + zoneHour + zoneMin));
		cal.clear();
		cal.set(year, month, day, hour, min, sec);
		return cal;
	}

	private static Calendar createCalendarPattern04(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;
		int msec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
			msec = Integer.parseInt(m.group(7));
		} catch(NumberFormatException ex) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, hour, min, sec);
		// The three-digit fraction is taken as milliseconds, e.g. ".250" gives 250.
		cal.set(Calendar.MILLISECOND, msec);

		return cal;
	}

	private static Calendar createCalendarPattern05(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;
		int msec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
			msec = Integer.parseInt(m.group(7));
		} catch(NumberFormatException ex) {
			return null;
		}

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day, hour, min, sec);
		cal.set(Calendar.MILLISECOND, msec);

		return cal;
	}

	private static Calendar createCalendarPattern06(Matcher m) {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;
		int msec;

		if(m == null) {
			throw new IllegalArgumentException ("matcher is null");
		}

		try {
			year = Integer.parseInt(m.group(1));
			month = convertMonthStringToMonthValue(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			min = Integer.parseInt(m.group(5));
			sec = Integer.parseInt(m.group(6));
			msec = Integer.parseInt(m.group(7));
		} catch(NumberFormatException ex) {
			return null;
		}

		// Same offset handling as pattern 3, with the sign and offset in groups 8 to 10 because of
		// the extra millisecond group.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + ((m.group(8).equals("-")) ? "-" : "+") + m.group(9) + m.group(10)));
		cal.clear();
		cal.set(year, month, day, hour, min, sec);
		cal.set(Calendar.MILLISECOND, msec);

		return cal;
	}

	private static String	createStringFromCalendar(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // Calendarにおける月の数値は1が減る
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min  = cal.get(Calendar.MINUTE);
		int sec  = cal.get(Calendar.SECOND);
		int msec = cal.get(Calendar.MILLISECOND);
		// Total offset from UTC in milliseconds, daylight saving included.
		int zone = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		String date = getNumFigureStr(year, 4) + "-" + getNumFigureStr(month, 2) + "-" + getNumFigureStr(day, 2);

		if ((hour != 0) || (day != 0) || (min != 0) || (msec != 0) || (zone != 0)) {
			date += "T" + getNumFigureStr(hour, 2) + ":" + getNumFigureStr(min, 2) + ":" + getNumFigureStr(sec, 2);

			// The fraction is written only when it is nonzero.
			if (msec != 0) {
				date += "." + getNumFigureStr(msec, 3);
			}

			if (zone != 0) {
				String	sign;
				if (zone < 0) {sign = "-"; zone *= -1;}
				else { sign = "+"; }
				// E.g. zone 32400000 gives 9 hours and 0 minutes, "+09:00"; zone -16200000 becomes
				// 16200000 with sign "-" and gives "-04:30".
				int		hour_offset = zone / (1000 * 60 * 60);
				int		min_offset = (zone % (1000 * 60 * 60))/ (1000 * 60);
				date += sign + getNumFigureStr(hour_offset, 2) + ":" + getNumFigureStr(min_offset, 2);
			} else {
				// A zero offset is written as Z rather than +00:00.
				date += "Z";
			}
		}
		Logger.debug(TAG, "date:" + date);
		return date;
	}

	  private static String getNumFigureStr(int number, int figure) {
		  // Builds a pattern of figure zeros, e.g. figure 4 gives "0000", so 7 formats as "0007";
		  // wider numbers keep all their digits.
		  String form = "0";
		  for (int i = 0; i <(figure-1); i++) {
			  form += "0";
		  }
		  DecimalFormat	df = new DecimalFormat(form);
		  return (df.format(number));
	  }

	/*
	 * public メソッド
	 */

	public Calendar getDate() {
		return m_date;
	}

	public String getDateStr() {
		String str = createStringFromCalendar(m_date);
		if(str != null) {
			return str;
		} else {
			throw new IllegalArgumentException ("invalid String");
		}
	}

	// 日時の値をそのままUTCのカレンダーに移し替える
	public Calendar omitTimeZone(){
		// Copies the wall-clock fields unchanged, e.g. 10:00 at +09:00 becomes 10:00 UTC, which is
		// a different instant.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(m_date.get(Calendar.YEAR), m_date.get(Calendar.MONTH), m_date.get(Calendar.DATE), m_date.get(Calendar.HOUR_OF_DAY), m_date.get(Calendar.MINUTE), m_date.get(Calendar.SECOND));
		// Set separately because the six-field set leaves milliseconds as getInstance filled them
		// from the current time.
		cal.set(Calendar.MILLISECOND, m_date.get(Calendar.MILLISECOND));
		return cal;
	}

	/*
	 * setter
	 */

	public void setDate(long dateMsec, String timeZone) {
		// Only negative values are rejected; 0 is accepted.
		if(dateMsec < 0){
			throw new IllegalArgumentException ("date(msec) is a negative.");
		}

		TimeZone	tz;
		// A null ID means the device's default zone; an ID that TimeZone cannot recognise falls
		// back to GMT.
		if (timeZone == null) {
			tz = TimeZone.getDefault();
		}else{
			tz = TimeZone.getTimeZone(timeZone);
		}
		Calendar calendar = Calendar.getInstance(tz);
		calendar.setTimeInMillis(dateMsec);
		m_date = calendar;
		Logger.debug(TAG, "dc:date " + createStringFromCalendar(m_date));

	}

	public void setDate(String date) {
		if(date == null) {
			throw new IllegalArgumentException ("date is null");
		}
		// Null here means no pattern matched or a number failed to parse; either case becomes
		// IllegalArgumentException.
		Calendar calendar = createCalendarFromString(date);
		if(calendar != null) {
			m_date = calendar;
		} else {
			throw new IllegalArgumentException ("date is invalid");
		}
	}

	public void setDate(Calendar date) {
		if(date == null) {
			throw new IllegalArgumentException ("date is null");
		}
		// Stores the reference without copying, so later changes to the caller's Calendar show up
		// in this object.
		m_date = date;
	}
}
