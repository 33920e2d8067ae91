/*
 * Parses and rebuilds the fourth field of a DLNA protocolInfo, a list of "KEY=value" pairs joined
 * by ";". The five known DLNA.ORG keys are kept as raw strings, and every other pair goes into an
 * OtherParamList. Typed getters interpret the OP, CI and FLAGS strings. Each setter stores its
 * value and then calls renewFourthField on the parent ProtocolInfo, but only once setProtocolInfo
 * has linked one. toString writes the pairs in a fixed order, or "*" when nothing is set.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.prirolix.util.Logger;

/**
 * <p>
 * FourthFieldクラスは、procotolInfoに定義された属性を管理するクラスです。
 * </p>
 */
public class FourthField implements Parcelable {
	/** protocolInfo dlna.org_pn param. */
	private static final String FOURTHFIELD_PN_PARAM = "DLNA.ORG_PN";
	/** protocolInfo dlna.org_op param. */
	private static final String FOURTHFIELD_OP_PARAM = "DLNA.ORG_OP";
	/** protocolInfo dlna.org_ps param. */
	private static final String FOURTHFIELD_PS_PARAM = "DLNA.ORG_PS";
	/** protocolInfo dlna.org_ci param. */
	private static final String FOURTHFIELD_CI_PARAM = "DLNA.ORG_CI";
	/** protocolInfo dlna.org_flags param. */
	private static final String FOURTHFIELD_FLAGS_PARAM = "DLNA.ORG_FLAGS";

	/**組み合わせは 「;」区切り. */
	private static final String FOURTHFIELD_DELIMITER = ";";
	/** 値セパレータ. */
	private static final String FOURTHFIELD_EQUAL = "=";

	/**
	 * <p>
	 * trueを定義した文字です。
	 * </p>
	 */
	private static final char FOURTHFIELD_TRUE = '1';
	/**
	 * <p>
	 * falseを定義した文字です。
	 * </p>
	 */
	private static final char FOURTHFIELD_FALSE = '0';

	/** 以下のFlagsパラメータのbit設定定数 */
	/** 以下のFlagsパラメータの数 */
	private static final int FLAGS_PARAM_MAX_BIT = 32;
	/**
	 * Bit positions count from the least significant bit of the 32-bit number formed by the first
	 * eight hex digits of the FLAGS string. Bits 17 to 19 and those below 12 have no constant
	 * here.
	 */
	public static final int FLAGS_PARAM_BIT_31_SP_FLAG = 31;
	public static final int FLAGS_PARAM_BIT_30_LOG_NPT = 30;
	public static final int FLAGS_PARAM_BIT_29_LOG_BYTES = 29;
	public static final int FLAGS_PARAM_BIT_28_PLAYCONTAINER_PARAM = 28;
	public static final int FLAGS_PARAM_BIT_27_S0_INCREASING = 27;
	public static final int FLAGS_PARAM_BIT_26_SN_INCREASING = 26;
	public static final int FLAGS_PARAM_BIT_25_RTSP_PAUSE = 25;
	public static final int FLAGS_PARAM_BIT_24_TM_S = 24;
	public static final int FLAGS_PARAM_BIT_23_TM_I = 23;
	public static final int FLAGS_PARAM_BIT_22_TM_B = 22;
	public static final int FLAGS_PARAM_BIT_21_HTTP_STALLING = 21;
	public static final int FLAGS_PARAM_BIT_20_DLNA_V1_5_FLAG = 20;
	public static final int FLAGS_PARAM_BIT_16_LP_FLAG = 16;
	public static final int FLAGS_PARAM_BIT_15_CLEARTEXTBYTESEEK_FULL = 15;
	public static final int FLAGS_PARAM_BIT_14_LOP_CLEARTEXTBYTES_FLAG = 14;
	public static final int FLAGS_PARAM_BIT_13_DIS_DTCP_COPY_FLAG = 13;
	public static final int FLAGS_PARAM_BIT_12_DIS_DTCP_MOVE_FLAG = 12;

	/** DLNA.ORG_PN値. */
	private String m_pnParam = null;
	/** DLNA.ORG_OP値. */
	private String m_opParam = null;
	/** DLNA.ORG_PS値. */
	private String m_psParam = null;
	/** DLNA.ORG_CI値. */
	private String m_ciParam = null;
	/** DLNA.ORG_FLAGS値. */
	private String m_flagsParam = null;
	/** 未知のパラメータ. */
	private OtherParamList m_otherParamList = null;
	/** プロトコル情報. */
	private ProtocolInfo m_protocolInfo = null;

	/**
	 * <p>
	 * 初期値を指定してインスタンスを作成します。
	 * </p>
	 * <p>
	 * デフォルトコンストラクタ
	 * </p>
	 */
	public FourthField() {
		// Only the other-parameter list is created, so toString never dereferences null. The
		// fields below are already null by their initialisers.
		m_pnParam = null;
		m_opParam = null;
		m_psParam = null;
		m_ciParam = null;
		m_flagsParam = null;
		m_otherParamList = new OtherParamList();
		m_protocolInfo = null;
	}

	/** Parcel Constructor privartized */
	private FourthField(Parcel in) {
		// Reads in the same order as writeToParcel. The parent ProtocolInfo is not carried, so
		// setters do not notify anyone until setProtocolInfo is called again.
		m_pnParam = in.readString();
		m_opParam = in.readString();
		m_psParam = in.readString();
		m_ciParam = in.readString();
		m_flagsParam = in.readString();
		m_otherParamList = in.readParcelable(OtherParamList.class.getClassLoader());
		if (m_otherParamList != null) {
			// Restores the list's link back to this object, which the Parcel does not carry.
			m_otherParamList.setFourthField(this);
		}
	}

	/**
	 * <p>
	 * 引数を分解して内部のパラメータを設定します。
	 * </p>
	 * 
	 * @param fourthField
	 *            引き数を分解して各種パラメータを設定します。
	 */
	public FourthField(String fourthField) {
		// Null is rejected, but an empty string is accepted and leaves every parameter unset.
		if (fourthField == null) {
			throw new IllegalArgumentException();
		}

		m_otherParamList = new OtherParamList();

		// 4th Fieldをまず、[;]区切りで解析解析
		String[] splitedKey = fourthField.split(FOURTHFIELD_DELIMITER, -1);
		// With limit -1, empty segments are kept and then skipped by the length check below. A
		// segment without "=" is dropped entirely, and for "A=b=c" only "b" is kept as the value.
		for (int i = 0; i < splitedKey.length; i++) {
			// それぞれを [=]区切りでパラメータ種別とその値に仕分ける
			String[] param = splitedKey[i].split(FOURTHFIELD_EQUAL, -1);
			if (param != null && param.length >= 2) {
				// Only the first occurrence of a known key is stored. A repeat fails its null test
				// and falls through to the other list, so "DLNA.ORG_PN=A;DLNA.ORG_PN=B" keeps PN
				// "A" and puts PN=B into the other list.
				if (m_pnParam == null && FOURTHFIELD_PN_PARAM.equals(param[0])) {
					m_pnParam = param[1];
				} else if (m_opParam == null && FOURTHFIELD_OP_PARAM.equals(param[0])) {
					m_opParam = param[1];
				} else if (m_psParam == null && FOURTHFIELD_PS_PARAM.equals(param[0])) {
					m_psParam = param[1];
				} else if (m_ciParam == null && FOURTHFIELD_CI_PARAM.equals(param[0])) {
					m_ciParam = param[1];
				} else if (m_flagsParam == null && FOURTHFIELD_FLAGS_PARAM.equals(param[0])) {
					m_flagsParam = param[1];
				} else {
					// 上記以外は追加解析属性とする
					m_otherParamList.set(param[0], param[1]);
				}
			}
		}
		m_protocolInfo = null;
	}

	/**
	 * 文字列の後ろに追加情報付与して返します。
	 * 
	 * @param str
	 *            後ろに追加情報を付与する前文字列
	 * @param in
	 *            追加情報
	 */
	private String addString(String str, String in) {
		// Joins with ";" except for the first piece, when str is still null. This lets toString
		// build the list without a leading separator.
		String result;
		if (str != null) {
			result = str + FOURTHFIELD_DELIMITER + in;
		} else {
			result = in;
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * <p>
	 * DLNA.ORG_CI値を取得します。
	 * </p>
	 * 
	 * @return DLNA.ORG_CI値
	 */
	public boolean getCiParam() {
		boolean ciParam = false;
		// True only when the value is exactly "1". Null, "0", or any longer string gives false.
		if (m_ciParam != null && 1 == m_ciParam.length()) {
			ciParam = (FOURTHFIELD_TRUE == m_ciParam.charAt(0));
		}
		return ciParam;
	}

	/**
	 * <p>
	 * DLNA.ORG_FLAGS値を取得します。
	 * </p>
	 * 
	 * @return DLNA.ORG_FLAGS値
	 */
	public String getFlagsParam() {
		return m_flagsParam;
	}

	/**
	 * <p>
	 * DLNA.ORG_FLAGS値を取得します。
	 * </p>
	 * 
	 * @param flagsParamBit
	 *            bit位置
	 * @return boolean値
	 */
	public boolean getFlagsPrimaryParam(int flagsParamBit) {
		if (flagsParamBit <= FLAGS_PARAM_MAX_BIT - 1 && flagsParamBit >= 0) {
			if (m_flagsParam != null) {
				try {
					// Reads only the first eight hex digits. Parsing them as a long lets a leading
					// digit of 8 to F pass, and after the cast the arithmetic shift still isolates
					// the right bit. Example: "01700000…" with bit 20 gives 0x01700000 >> 20 =
					// 0x17, which has low bit 1, so the result is true. A string shorter than
					// eight characters, or one that is not hex, gives false.
					return (1 == (((int) Long.parseLong(m_flagsParam.substring(0, 8), 16) >> flagsParamBit) & 0x01));
				} catch (NumberFormatException e) {
					// parse error occurs.
					return false;
				} catch (IndexOutOfBoundsException e) {
					// parse error occurs.
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * <p>
	 * DLNA.ORG_OP値を取得します。<br>
	 * 第1パラメータ取得を設定。trickmode=true
	 * </p>
	 * 
	 * @return DLNA.ORG_OP値
	 */
	public boolean getOpParamAval() {
		// True only when the value has exactly two characters and the first is '1'.
		return m_opParam != null && 2 == m_opParam.length() && FOURTHFIELD_TRUE == m_opParam.charAt(0);
	}

	/**
	 * <p>
	 * DLNA.ORG_OP値を取得します。<br>
	 * 第2パラメータ取得を設定。rangeunits=true
	 * </p>
	 * <p>
	 * クライアントからのrangeunitのサポートの識別子
	 * </p>
	 * 
	 * @return DLNA.ORG_OP値
	 */
	public boolean getOpParamBval() {
		boolean opParam = false;
		if (m_opParam != null && 2 == m_opParam.length()) {
			// Reads the second of the two characters, and requires the same two-character length.
			opParam = (FOURTHFIELD_TRUE == m_opParam.charAt(1));
		}
		return opParam;
	}

	/**
	 * <p>
	 * 未知のパラメータフィールド（数種定義しているパラメータ、および値以外の物）のReadの為のgetterです。
	 * </p>
	 *
	 * @param key
	 *            指定キーの値が必要
	 * @return key値が存在する場合は、その値。ない場合は、null
	 */
	public String getOtherParam(String key) {
		return (m_otherParamList == null) ? null : m_otherParamList.get(key);
	}

	/**
	 * <p>
	 * 未知のパラメータフィールドのRead用getterです。
	 * </p>
	 * 
	 * @return 未知のパラメータリスト
	 */
	public OtherParamList getOtherParams() {
		return m_otherParamList;
	}

	/**
	 * <p>
	 * DLNA.ORG_PN値を取得します。
	 * </p>
	 * 
	 * @return DLNA.ORG_PN値
	 */
	public String getPnParam() {
		return m_pnParam;
	}

	/**
	 * <p>
	 * DLNA.ORG_PS値を取得します。
	 * </p>
	 * 
	 * @return DLNA.ORG_PS値
	 */
	public String getPsParam() {
		return m_psParam;
	}

	/**
	 * 他のパラメータの変化をプロトコル情報に通知します。
	 */
	void renewOtherParam() {
		if (m_protocolInfo != null) {
			// When no parent is linked, this does nothing.
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_CI値を設定します。
	 * </p>
	 * 
	 * @param ciParam
	 *            DLNA.ORG_CI値
	 */
	public void setCiParam(boolean ciParam) {
		// Stored as the one-character string "1" or "0".
		m_ciParam = "" + (ciParam ? FOURTHFIELD_TRUE : FOURTHFIELD_FALSE);
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_FLAGS値を設定します。
	 * </p>
	 * <p>
	 * 引数値がnullの場合は例外
	 * </p>
	 * 
	 * @param flagsParam
	 *            DLNA.ORG_FLAGS値
	 */
	public void setFlagsParam(String flagsParam) {
		// Exactly 32 characters are required, and the content itself is not checked.
		if (flagsParam == null || flagsParam.length() != 32) {
			throw new IllegalArgumentException();
		}
		m_flagsParam = flagsParam;
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_FLAGS値を設定します。
	 * </p>
	 * 
	 * @param Bit
	 *            フラグのbit位置
	 * @param value
	 *            対応するbitの値
	 */
	public void setFlagsPrimaryParam(int Bit, boolean value) {
		int flagsParam = 0;

		if (m_flagsParam == null) {
			// With no FLAGS yet, it starts as 32 zero digits, so the bounds check below allows
			// bits 0 to 31.
			m_flagsParam = "00000000000000000000000000000000";
		}
		if (Bit >= m_flagsParam.length() || Bit < 0) {
			throw new IllegalArgumentException();
		}
		// Maps the bit to a hex digit index counted from the left, (31 - Bit) / 4. For example,
		// bit 20 selects digit 2 and bit 31 selects digit 0. A longer string that lets Bit reach
		// 32 or more ends in the final exception.
		if (31 >= Bit && Bit >= 28) {
			flagsParam = 0;
		} else if (27 >= Bit && Bit >= 24) {
			flagsParam = 1;
		} else if (23 >= Bit && Bit >= 20) {
			flagsParam = 2;
		} else if (19 >= Bit && Bit >= 16) {
			flagsParam = 3;
		} else if (15 >= Bit && Bit >= 12) {
			flagsParam = 4;
		} else if (11 >= Bit && Bit >= 8) {
			flagsParam = 5;
		} else if (7 >= Bit && Bit >= 4) {
			flagsParam = 6;
		} else if (3 >= Bit && Bit >= 0) {
			flagsParam = 7;
		} else {
			throw new IllegalArgumentException();
		}

		char[] cFlags = m_flagsParam.toCharArray();
		// The selected character must be a hex digit, otherwise Integer.parseInt throws
		// NumberFormatException.
		int value16 = Integer.parseInt(String.valueOf(cFlags[flagsParam]), 16);
		char[] bFlagsSD = { '0', '0', '0', '0' };
		char[] cFlagsSiteD = Integer.toBinaryString(value16).toCharArray();
		int i = 0;
		// Left-pads the binary text to four characters. For example, digit 5 gives "101", which
		// becomes "0101".
		for (i = 0; cFlagsSiteD.length + i < 4; i++) {
			bFlagsSD[i] = '0';
		}
		int keta = i;
		for (i = 0; i < cFlagsSiteD.length; i++) {
			bFlagsSD[i + keta] = cFlagsSiteD[i];
		}

		// (Bit % 4 - 3) * -1 equals 3 - Bit % 4, which is the position of the bit within the
		// four-character group. Bit 20 maps to position 3, the rightmost character.
		bFlagsSD[(Bit % 4 - 3) * -1] = (value ? '1' : '0');

		// Converts the group back to one lowercase hex digit. Example: bit 20 set on all zeros
		// turns digit 2 from '0' into '1', giving the number 0x00100000.
		char cNewFlag = Integer.toHexString(Integer.parseInt(String.valueOf(bFlagsSD), 2)).charAt(0);
		cFlags[flagsParam] = cNewFlag;

		m_flagsParam = String.valueOf(cFlags);
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_OP第一パラメータ取得を設定。trickmode=true
	 * </p>
	 * 
	 * @param opParamAval
	 *            true：トリックモードサポート
	 */
	public void setOpParamAval(boolean opParamAval) {
		// The other OP flag is read first so it is kept. If the old value was not two characters
		// long, that flag becomes '0'. The result is always two characters.
		boolean tempRangeunit = getOpParamBval();
		String temp = "" + (opParamAval ? FOURTHFIELD_TRUE : FOURTHFIELD_FALSE);
		m_opParam = temp + (tempRangeunit ? FOURTHFIELD_TRUE : FOURTHFIELD_FALSE);
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_OP第二パラメータ取得を設定。rangeunits=true
	 * </p>
	 * 
	 * @param opParamBval
	 *            true：rangeunit=normal time
	 */
	public void setOpParamBval(boolean opParamBval) {
		boolean tempTrickmode = getOpParamAval();
		String temp = "" + (tempTrickmode ? FOURTHFIELD_TRUE : FOURTHFIELD_FALSE);
		m_opParam = temp + (opParamBval ? FOURTHFIELD_TRUE : FOURTHFIELD_FALSE);
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * 未知のパラメータフィールドのwriteの為のsetterです。
	 * </p>
	 *
	 * @param param
	 *            未知のパラメータの文字列
	 */
	public void setOtherParam(String param) {
		// Replaces the whole list by parsing the given string, instead of adding to the existing
		// list.
		m_otherParamList = new OtherParamList(param);
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * <p>
	 * DLNA.ORG_PN値を設定します。
	 * </p>
	 * 
	 * @param pnParam
	 *            DLNA.ORG_PN値
	 */
	public void setPnParam(String pnParam) {
		m_pnParam = pnParam;
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	/**
	 * 親となるプロトコル情報を通知します。
	 * 
	 * @param protocolInfo
	 *            親となるプロトコル情報
	 */
	void setProtocolInfo(ProtocolInfo protocolInfo) {
		m_protocolInfo = protocolInfo;
	}

	/**
	 * <p>
	 * DLNA.ORG_PS値を設定します。
	 * </p>
	 * 
	 * @param psParam
	 *            DLNA.ORG_PS値
	 */
	public void setPsParam(String psParam) {
		// 設定処理
		m_psParam = psParam;
		if (m_protocolInfo != null) {
			m_protocolInfo.renewFourthField();
		}
	}

	@Override
	public String toString() {
		// 以下の順で作成します
		// PN
		// OP
		// PS
		// CI
		// FLAGS
		// ORG
		String result = null;

		if (m_pnParam != null) {
			result = addString(result, FOURTHFIELD_PN_PARAM + FOURTHFIELD_EQUAL + m_pnParam);
		}
		if (m_opParam != null) {
			result = addString(result, FOURTHFIELD_OP_PARAM + FOURTHFIELD_EQUAL + m_opParam);
		}
		if (m_psParam != null) {
			result = addString(result, FOURTHFIELD_PS_PARAM + FOURTHFIELD_EQUAL + m_psParam);
		}
		if (m_ciParam != null) {
			result = addString(result, FOURTHFIELD_CI_PARAM + FOURTHFIELD_EQUAL + m_ciParam);
		}
		if (m_flagsParam != null) {
			result = addString(result, FOURTHFIELD_FLAGS_PARAM + FOURTHFIELD_EQUAL + m_flagsParam);
		}
		// The other parameters always come last, after PN, OP, PS, CI and FLAGS. When nothing else
		// is set and this also yields null, "*" is returned.
		String OrgParam = m_otherParamList.toString();
		if (OrgParam != null) {
			result = addString(result, OrgParam);
		}
		if (result == null) {
			// 値なしの場合は「*」を返す
			result = "*";
		}
		Logger.log("FF", "toString:" + result);
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_pnParam);
		dest.writeString(m_opParam);
		dest.writeString(m_psParam);
		dest.writeString(m_ciParam);
		dest.writeString(m_flagsParam);
		// The parent ProtocolInfo is not written, so a restored copy is detached.
		dest.writeParcelable(m_otherParamList, flags);
	}

	/**
	 * Parcelable Creator
	 */
	public static final Parcelable.Creator<FourthField> CREATOR = new Parcelable.Creator<FourthField>() {
		@Override
		public FourthField createFromParcel(Parcel source) {
			return new FourthField(source);
		}

		@Override
		public FourthField[] newArray(int size) {
			return new FourthField[size];
		}
	};
}
