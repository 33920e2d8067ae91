/*
 * Holds the 32-bit dlnaManaged flag word as an int, and mirrors it as an 8-digit hex string into
 * the "@dlna:dlnaManaged" attribute of a DIDLLite document when one is attached. Constructors
 * either build their own one-value DIDLLite in the DLNA namespace, wrap an existing document and
 * read the value from it (a controlled instance), or keep only the int. setDlnaManaged updates the
 * int and the attached document together. Parcelling carries the DIDLLite only for instances that
 * are not controlled.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * <p>
 * DLNA管理クラスです。<br>
 * DLNA管理(DLNA Managed)のValueを保持します。
 * </p>
 */
public class DlnaManaged implements Parcelable {
	/** DLNAManaged Param */
	/**
	 * bit位置 0
	 */
	public static final int DLNAMANAGED_BIT_UPLOAD_CONTENT = 0;

	/**
	 * bit位置 1
	 */
	public static final int DLNAMANAGED_BIT_CREATE_CHILD_CONTAINER = 1;

	/**
	 * bit位置 2
	 */
	public static final int DLNAMANAGED_BIT_DESTROY_ITEM = 2;

	/**
	 * bit位置 3
	 */
	public static final int DLNAMANAGED_BIT_UPLOAD_CONTENT_WITH_OCM_DESTROY_ITEM = 3;

	/**
	 * bit位置 4
	 */
	public static final int DLNAMANAGED_BIT_RESERVED_START = 4;

	/**
	 * bit位置 31
	 */
	public static final int DLNAMANAGED_BIT_RESERVED_END = 31;

	/**
	 * 全体のbit最大数
	 */
	public static final int DLNAMANAGED_BIT_MAX = 32;

	/** DIDLLite */
	private DIDLLite m_didl;
	/** DIDLLiteで管理されているか否か */
	private boolean m_isControlledFlag = false;

	/** DLNA管理 */
	private int m_dlnaManaged;

	/**
	 * 初期値を指定してインスタンスを作成します。
	 */
	public DlnaManaged() {
		// All flags start cleared, and the attribute is written as "00000000" so the document and
		// the int agree from the start.
		m_dlnaManaged = 0x00000000;
		m_isControlledFlag = false;
		m_didl = new DIDLLite(2);
		m_didl.addNameSpace(DIDLLite.NameSpace_t.NS_DLNA);
		ContentObject.setValue(m_didl, "@dlna:dlnaManaged", "00000000", 0, DIDLLite.NameSpace_t.NS_DLNA);
	}

	/**
	 * @param dlnaManaged
	 */
	DlnaManaged(int dlnaManaged) {
		// No DIDLLite is created, so m_didl stays null and setDlnaManaged changes only the int.
		m_dlnaManaged = dlnaManaged;
		m_isControlledFlag = false;
	}

	/**
	 * Reads in the order writeToParcel writes: flag word, controlled marker, then the DIDLLite
	 * only when the marker is 0. A controlled instance therefore comes back with m_didl null until
	 * setDIDLLite attaches a document.
	 */
	private DlnaManaged(Parcel in) {
		m_dlnaManaged = in.readInt();
		int isControlled = in.readInt();
		if (isControlled == 1) {
			m_isControlledFlag = true;
		} else {
			m_isControlledFlag = false;
			m_didl = in.readParcelable(DIDLLite.class.getClassLoader());
		}
	}

	/**
	 * DLNA管理クラスコンストラクタです
	 * 
	 * @param dlnaManaged
	 */
	public DlnaManaged(String dlnaManaged) {
		// Exactly eight characters are required, e.g. "00000005". The attribute receives the
		// string as given before it is parsed as hex, and a parse failure is rethrown as
		// IllegalArgumentException.
		if (dlnaManaged == null || dlnaManaged.length() != 8) {
			throw new IllegalArgumentException();
		}

		m_didl = new DIDLLite(2);
		m_didl.addNameSpace(DIDLLite.NameSpace_t.NS_DLNA);
		ContentObject.setValue(m_didl, "@dlna:dlnaManaged", dlnaManaged, 0, DIDLLite.NameSpace_t.NS_DLNA);

		try {
			m_dlnaManaged = Integer.parseInt(dlnaManaged, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("parse error");
		}

		m_isControlledFlag = false;
	}

	/**
	 * DLNA管理クラスコンストラクタです
	 * 
	 * @param didl
	 */
	DlnaManaged(DIDLLite didl) {
		if (didl == null) {
			throw new IllegalArgumentException("didl is null");
		}

		// The document belongs to the caller: it is marked controlled so it is not parcelled. Its
		// value at index 0 must be present, eight characters long and hex, otherwise
		// IllegalStateException is thrown.
		m_didl = didl;
		m_isControlledFlag = true;

		String dlnaManaged = null;
		try {
			if (false) {
				throw new IOException();
			}
			dlnaManaged = m_didl.getValue("@dlna:dlnaManaged", 0);
		} catch (IOException e) {
			// 無視
		}
		if (dlnaManaged == null) {
			throw new IllegalStateException("res@dtcp:uploadInfo is not exist");
		}

		if (dlnaManaged.length() != 8) {
			throw new IllegalStateException("res@dtcp:uploadInfo is invalid length");
		}

		try {
			m_dlnaManaged = Integer.parseInt(dlnaManaged, 16);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("parse error");
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null for instances built from an int, and for controlled instances restored from a Parcel.
	 */
	DIDLLite getDIDLLite() {
		return m_didl;
	}

	/**
	 * <p>
	 * DLNA管理のbit表示を取得します。<br>
	 * 
	 * @param dlnaManagedBit
	 *            bit位置
	 * @return bit値
	 */
	public boolean getDlnaManaged(int dlnaManagedBit) {
		if (dlnaManagedBit < 0 || dlnaManagedBit >= DLNAMANAGED_BIT_MAX) {
			throw new IllegalArgumentException();
		}
		// Example: with the word 0x00000005 and bit 2, (5 >> 2) & 1 = 1, so the result is true.
		return 1 == ((m_dlnaManaged >> dlnaManagedBit) & 0x01);
	}

	void setDIDLLite(DIDLLite didl) {
		if (didl == null) {
			throw new IllegalArgumentException("DlnaManaged setDIDLLite argument is null");
		}
		// Attaching does not write the current int into the document; only later setDlnaManaged
		// calls do.
		m_didl = didl;
		m_isControlledFlag = true;
	}

	/**
	 * <p>
	 * DLNA管理のbit表示を設定します。<br>
	 * DLNA管理に対しbit位置のbitを0または1に設定します。
	 * 
	 * @param dlnaManagedBit
	 *            bit位置
	 * @param dlnaManagedValue
	 *            bit値
	 */
	public void setDlnaManaged(int dlnaManagedBit, boolean dlnaManagedValue) {
		if (dlnaManagedBit < 0 || dlnaManagedBit >= DLNAMANAGED_BIT_MAX) {
			throw new IllegalArgumentException();
		}
		// Example: word 0x5, clearing bit 0 gives 0x5 & ~0x1 = 0x4, and setting bit 3 gives 0x5 |
		// 0x8 = 0xD.
		int dlnaManaged = (1 << dlnaManagedBit);
		if (!dlnaManagedValue) {
			// 0にするため、対応するbitを除く
			dlnaManaged = m_dlnaManaged & ~dlnaManaged;
		} else {
			// 1にするため、対応するbitをORする
			dlnaManaged = m_dlnaManaged | dlnaManaged;
		}
		m_dlnaManaged = dlnaManaged;
		// With a document attached, the attribute is rewritten after every change so it always
		// tracks the int.
		if (m_didl != null) {
			String dlnaManagedString = UploadInfo.intToHexString(m_dlnaManaged, 8);
			ContentObject.setValue(m_didl, "@dlna:dlnaManaged", dlnaManagedString, 0,
					DIDLLite.NameSpace_t.NS_DLNA);
		}
	}

	@Override
	public String toString() {
		return UploadInfo.intToHexString(m_dlnaManaged, 8);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor, which reads the DIDLLite only after a
		// 0 marker.
		dest.writeInt(m_dlnaManaged);
		if (m_isControlledFlag) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
			dest.writeParcelable(m_didl, flags);
		}
	}

	/**
	 * Parcelable generic CREATOR.
	 */
	public static final Parcelable.Creator<DlnaManaged> CREATOR = new Parcelable.Creator<DlnaManaged>() {
		@Override
		public DlnaManaged createFromParcel(Parcel in) {
			return new DlnaManaged(in);
		}

		@Override
		public DlnaManaged[] newArray(int size) {
			return new DlnaManaged[size];
		}
	};

}
