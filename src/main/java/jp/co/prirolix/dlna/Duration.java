package jp.co.prirolix.dlna;

import java.text.DecimalFormat;

/**
 * <p>
 * Durationクラスは、duration情報を表すクラスです。
 * </p>
 * <p>
 * duraionの書式：時間:分:秒.小数<br>
 * duration属性は0:00:00.000の形式で表現されます。（例）01:23:45.678<br>
 * 時、分、秒の省略はできません。小数点以下は0パディングされます。
 * </p>
 */
public class Duration {
	/** ミリ秒係数 */
	private static final int M_SEC = 1000;
	/** 秒最大数 */
	private static final int SECONDS_LIMIT_TIME = 60;
	/** 分最大数 */
	private static final int MINUTES_LIMIT_TIME = 60;
	/** ゼロ時間 */
	private static final String DURATION_ZERO = "0";
	/** 時間表記限界 */
	private static final int HOURS_LIMIT_LENGTH = 5;
	/** 分表記桁数 */
	private static final int MINUTES_LENGTH = 2;
	/** 秒表記桁数 */
	private static final int SECONDS_LENGTH = 2;
	/** 小数部の桁数 */
	private static final int FRACTION_LENGTH = 3;
	/** 小数点 */
	private static final String FRACTION_DELIMITER = "\\.";
	/** 分秒ミリ秒区切り記号 */
	private static final String DURATION_DELIMITER = ":";
	/** 秒表記項番 */
	private static final int SECONDS_FIELD_NUMBER = 2;
	/** 時間表記項番 */
	private static final int TIME_FIELD_NUMBER = 3;
	/** 時 */
	int m_hours = 0;
	/** 分 */
	int m_minutes = 0;
	/** 秒 */
	int m_seconds = 0;
	/** 小数点以下 */
	int m_fraction = 0;

	/**
	 * Set only when the string is "NOT_IMPLEMENTED"; all time fields then stay 0.
	 */
	private final boolean m_notImplemented;

	/**
	 * <p>
	 * durationを指定して Durationのインスタンスを生成します。
	 * </p>
	 * 
	 * @param duration
	 * @see #Duration(String)
	 */
	public Duration(long duration) {
		// The value is in milliseconds. For example, 5025678 gives 1 hour (3600000 ms), 23 minutes
		// (1380000 ms), 45 seconds and 678 ms.
		if (duration < 0) {
			throw new IllegalArgumentException("duration is negative");
		}

		long millisec = duration;
		long hours = millisec / (M_SEC * MINUTES_LIMIT_TIME * SECONDS_LIMIT_TIME);
		m_hours = (int) hours;
		long minutes = millisec % (M_SEC * MINUTES_LIMIT_TIME * SECONDS_LIMIT_TIME);
		m_minutes = (int) (minutes / (M_SEC * SECONDS_LIMIT_TIME));
		long seconds = minutes % (M_SEC * SECONDS_LIMIT_TIME);
		m_seconds = (int) (seconds / M_SEC);
		m_fraction = (int) (seconds % M_SEC);

		m_notImplemented = false;
	}

	/**
	 * <p>
	 * Durationのインスタンスを生成します。
	 * </p>
	 * <p>
	 * durationの書式：「時間:分:秒.小数」<br>
	 * 0:00:00.000の形式のみサポートしています。<br>
	 * durationのフォーマットは次によります（例）01:23:45.678 <br>
	 * 時分秒は省略できません。小数はあってもなくてもかまいませんが、ある場合はミリ秒単位にして下さい
	 * </p>
	 * <p>
	 * durationの値がnullの場合は例外が投げられます。 durationの書式が不正な場合は例外が投げられます。
	 * </p>
	 * 
	 * @param duration
	 *            0:00:00.000の形式の文字列
	 * @throws DataFormatException
	 *             Durationの値が不正な場合に発生
	 * @throws IllegalArgumentException
	 *             引数がnullの場合に発生
	 * @see #getFraction()
	 * @see #getHours()
	 * @see #getMinutes()
	 * @see #getSeconds()
	 */
	public Duration(String duration) throws DataFormatException {
		if (duration == null) {
			// duration属性がない場合は、IllegalArgumentExceptionを投げる
			throw new IllegalArgumentException("duration is null");
		}

		if (duration.equals("NOT_IMPLEMENTED")) {
			m_notImplemented = true;
		} else {
			// 0:00:00.000のフォーマットのみツールはサポートする
			// コロンで区切る
			String[] timeFields = duration.split(DURATION_DELIMITER, TIME_FIELD_NUMBER);
			// 区切り結果が3つでない場合はパースエラー
			// 最低2つ区切り文字があるはず
			if (timeFields.length < TIME_FIELD_NUMBER) {
				throw new DataFormatException("only one or no colon exists.");
			}

			// ひとまず時間をチェック
			if (HOURS_LIMIT_LENGTH < timeFields[0].length()) {
				throw new DataFormatException("res@duration cannot parse: hour too long");
			}

			// 時間を 長さ 数字チェック
			try {
				m_hours = Integer.parseInt(timeFields[0]);
			} catch (NumberFormatException e) {
				throw new DataFormatException("res@duration cannot parse: hour is not number", e);
			}

			// 分の長さチェック
			if (SECONDS_LENGTH != timeFields[1].length()) {
				throw new DataFormatException("res@duration cannot parse: minute digits invalid");
			}

			// 分を 数字チェック
			try {
				m_minutes = Integer.parseInt(timeFields[1]);
			} catch (NumberFormatException e) {
				throw new DataFormatException("res@duration cannot parse: minute is not number", e);
			}
			// 分 60以上はエラー
			if (MINUTES_LIMIT_TIME <= m_minutes) {
				throw new DataFormatException("res@duration cannot parse: minute value too big");
			}
			// 秒・小数点が存在するので解析
			String[] secondField = timeFields[SECONDS_FIELD_NUMBER].split(FRACTION_DELIMITER, SECONDS_FIELD_NUMBER);
			// 秒の長さチェック
			if (SECONDS_LENGTH != secondField[0].length()) {
				throw new DataFormatException("res@duration cannot parse: second digits invalid");
			}
			// 秒を 数字チェック
			try {
				m_seconds = Integer.parseInt(secondField[0]);
			} catch (NumberFormatException e) {
				throw new DataFormatException("res@duration cannot parse: second is not number", e);
			}
			// 秒60以上
			if (SECONDS_LIMIT_TIME <= m_seconds) {
				throw new DataFormatException("res@duration cannot parse: second value too big");
			}
			// 小数点要素あり？
			if (SECONDS_FIELD_NUMBER == secondField.length) {
				// The fraction is always stored as milliseconds. "5" is padded to "500" (500 ms),
				// and "6789" is cut to "678".
				if (FRACTION_LENGTH < secondField[1].length()) {
					// 長い場合はミリ秒単位まで切捨て
					secondField[1] = secondField[1].substring(0, FRACTION_LENGTH);
				} else if (FRACTION_LENGTH > secondField[1].length()) {
					// ３桁なければ 0詰めで対応
					int paddingZero = FRACTION_LENGTH - secondField[1].length();
					for (int i = 0; i < paddingZero; i++) {
						secondField[1] += DURATION_ZERO;
					}
				}
				// ミリ秒を 数字チェック
				try {
					m_fraction = Integer.parseInt(secondField[1]);
				} catch (NumberFormatException e) {
					throw new DataFormatException("res@duration cannot parse: millisecond is not number", e);
				}
			}

			m_notImplemented = false;
		}
	}

	/**
	 * <p>
	 * ミリ秒を取得するメソッドです。
	 * </p>
	 * 
	 * @return 小数点以下
	 */
	public int getFraction() {
		return m_fraction;
	}

	/**
	 * <p>
	 * 時を取得するメソッドです。
	 * </p>
	 * 
	 * @return 時
	 */
	public int getHours() {
		return m_hours;
	}

	/**
	 * <p>
	 * 分を取得するメソッドです。
	 * </p>
	 * 
	 * @return 分
	 */
	public int getMinutes() {
		return m_minutes;
	}

	/**
	 * <p>
	 * numFigureが指定する桁数のパターンを作成し、それによってnumberをフォーマットします。
	 * </p>
	 * 
	 * @param number
	 *            フォーマット対象の数値
	 * @param numFigure
	 *            フォーマットパターンの桁数
	 * @return フォーマットされた文字列
	 */
	protected String getNumFigureStr(int number, int numFigure) {
		// The pattern is numFigure zeros, so 5 with two figures becomes "05". A numFigure of 1 or
		// less still yields "0".
		String pattern = "0";
		for (int i = 0; i < (numFigure - 1); i++) {
			pattern += "0";
		}

		// 03などの書式にフォーマットする
		DecimalFormat mFormat = new DecimalFormat(pattern);

		return mFormat.format(number);
	}

	/**
	 * <p>
	 * 秒を取得するメソッドです。
	 * </p>
	 * 
	 * @return 秒
	 */
	public int getSeconds() {
		return m_seconds;
	}

	/**
	 * <p>
	 * 時間をミリ秒で取得します。
	 * </p>
	 * 
	 * @return ミリ秒
	 */
	public long getTimeMillis() {
		// The cast to long keeps the product from overflowing int once hours reach the hundreds.
		return ((m_hours * MINUTES_LIMIT_TIME + m_minutes) * (long) SECONDS_LIMIT_TIME + m_seconds) * M_SEC
				+ m_fraction;
	}

	/**
	 * <p>
	 * durationがNotImplementedかどうかを返すメソッドです
	 * </p>
	 * 
	 * @return boolean
	 */
	public boolean isNotImplemented() {
		return m_notImplemented;
	}

	/**
	 * Durationを文字列に変換します
	 * 
	 * @return Duration
	 */
	@Override
	public String toString() {
		// The fraction part is left out when it is zero, so 1:02:03.000 prints as 1:02:03.
		if (m_fraction == 0) {
			return m_hours + DURATION_DELIMITER + getNumFigureStr(m_minutes, MINUTES_LENGTH) + DURATION_DELIMITER
					+ getNumFigureStr(m_seconds, SECONDS_LENGTH);
		} else {
			return m_hours + DURATION_DELIMITER + getNumFigureStr(m_minutes, MINUTES_LENGTH) + DURATION_DELIMITER
					+ getNumFigureStr(m_seconds, SECONDS_LENGTH) + "."
					+ getNumFigureStr(m_fraction, FRACTION_LENGTH);
		}
	}

}
