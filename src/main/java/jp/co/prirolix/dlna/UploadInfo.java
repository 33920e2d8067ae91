/*
 * Holds a 32-bit upload-information flag word twice: as the long m_uploadInfo and as eight
 * uppercase hex digits in the dtcp:uploadInfo attribute of a res element, chosen by m_index, in a
 * DIDLLite document. setUploadInfo changes one bit in the long and rewrites the attribute from it,
 * while getUploadInfo and toString read only the long. An instance either owns its own small
 * document, from the public constructors, or is attached to a caller's document through the
 * DIDLLite constructor or setDIDLLite, which sets m_isControlledFlag. Parceling writes the long
 * and that flag, and adds the document only for instances that are not attached.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

/**
 * <p>
 * DTCPムーブに使用するUploadInfoを表すクラス
 * </p>
 * <p>
 * このクラスではUploadInfoをDIDL-Lite形式のメタデータで保持し、操作するためのUploadInfoオブジェクトを表します。
 * </p>
 */
public class UploadInfo implements Parcelable {
    /**
     * uploadInfo-0 : 予約ステータス bit0の定義
     */
    public static final int UPLOADINFO_BIT_RESERVED_START = 0;
    /**
     * uploadInfo-29 : 予約ステータス bit29の定義
     */
    public static final int UPLOADINFO_BIT_RESERVED_END = 29;
    /**
     * uploadInfo-30 : V1SE ムーブ定義
     */
    public static final int UPLOADINFO_BIT_V1SE_MOVE_PROTOCOL = 30;
    /**
     * uploadInfo-31 : DTCP ムーブ定義
     */
    public static final int UPLOADINFO_BIT_DTCP_MOVE = 31;
    /**
     * bitの終わりを表す
     */
    public static final int UPLOADINFO_BIT_MAX = 32;
    
    /**
     * Parcel から単一のインスタンスを作成する
     */
    public static final Parcelable.Creator<UploadInfo> CREATOR = new Parcelable.Creator<UploadInfo>() {
        @Override
        public UploadInfo createFromParcel(Parcel source) {
            return new UploadInfo(source);
        }
        
        @Override
        public UploadInfo[] newArray(int size) {
            return new UploadInfo[size];
        }
    };
    
    /**
     * Current flag word; only bits 0 to 31 are used, so it fits a long without sign trouble, e.g.
     * 0x80000000 is 2147483648.
     */
    private long m_uploadInfo;
    /**
     * Document holding the hex attribute; it can be a caller's document shared with this object.
     */
    private DIDLLite m_didl;
    private int m_index;
    /**
     * True when m_didl belongs to a caller; such instances leave the document out of the parcel.
     */
    private boolean m_isControlledFlag = false;
    
    /**
     * UploadInfoのコンストラクタ
     */
    public UploadInfo() {
        m_uploadInfo = 0;
        m_didl = new DIDLLite(2);
        try {
            // 固定のXMLなのでDataFormatExceptionは発生しない
            m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\"><res></res></DIDL-Lite>");
        } catch (DataFormatException e) {
        }
        m_index = 0;
        m_isControlledFlag = false;
        // The dtcp namespace is registered before writing an attribute that uses the dtcp prefix.
        m_didl.addNameSpace(DIDLLite.NameSpace_t.NS_DTCP);
        ContentObject.setValue(m_didl, "res@dtcp:uploadInfo", "00000000",
                m_index, DIDLLite.NameSpace_t.NS_DTCP);
    }
    
    /**
     * 
     * UploadInfoのコンストラクター
     * 
     * @param source パーセルから復元するDIDLLiteのオブジェクト
     * 
     */
    private UploadInfo(Parcel source) {
        
        // Fields are read in the order writeToParcel writes them: the long, the flag int, then the
        // document only when the flag is 0.
        m_uploadInfo = source.readLong();
        
        if (source.readInt() == 1) {
            // An attached instance was parceled without its document, so only the bit value comes
            // back here.
            m_isControlledFlag = true;
        }
        else {
            m_isControlledFlag = false;
            m_didl = source.readParcelable(DIDLLite.class.getClassLoader());
        }
    }
    
    /**
     * 自プロセス用のコンストラクタ
     * 
     * @param uploadInfo : 設定するUploadInfoの16進値
     */
    public UploadInfo(String uploadInfo) {
        // Exactly eight characters are required, one hex digit per four bits of the 32-bit word;
        // for example "80000000" sets only bit 31.
        if ((uploadInfo == null) || (uploadInfo.length() != 8)) {
            throw new IllegalArgumentException();
        }
        
        m_didl = new DIDLLite(2);
        try {
            m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\"><res> </res></DIDL-Lite>");
        } catch (DataFormatException e) {
        }
        m_index = 0;
        m_isControlledFlag = false;
        m_didl.addNameSpace(DIDLLite.NameSpace_t.NS_DTCP);
        // The caller's string is stored as given, so lowercase hex stays lowercase until a
        // setUploadInfo call rewrites it in uppercase.
        ContentObject.setValue(m_didl, "res@dtcp:uploadInfo", uploadInfo,
                m_index, DIDLLite.NameSpace_t.NS_DTCP);
        
        try {
            // Parsing runs after the document is built; a non-hex string still throws
            // IllegalArgumentException, so no instance is returned.
            m_uploadInfo = Long.parseLong(uploadInfo, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("parse error");
        }
    }
    
    /**
     * プロセス間通信用のコンストラクタ
     * 
     * @param uploadInfo : 設定するUploadInfoの16進値
     * @param resIndex : メタデータの中にあるresタグのインデックス
     */
    UploadInfo(String uploadInfo, int resIndex) {
        
        if ((uploadInfo == null) || (uploadInfo.length() != 8)) {
            throw new IllegalArgumentException();
        }
        
        // No document is attached; this instance holds only the value and the res index, and
        // setDIDLLite can attach a document later.
        m_didl = null;
        m_index = resIndex;
        m_isControlledFlag = false;
        
        try {
            m_uploadInfo = Long.parseLong(uploadInfo, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("parse error");
        }
    }

    /**
     * 
     * プロセス間送信用のコンストラクタ
     * 
     * @param didl : 設定するDIDLLiteのオブジェクト
     * @param resIndex : メタデータの中にあるresタグのインデックス
     */
    UploadInfo(DIDLLite didl, int resIndex) {
        
        if (didl == null) {
            throw new IllegalArgumentException("didl is null");
        }
        m_didl = didl;
        m_index = resIndex;
        
        // Marks the document as owned by the caller, so writeToParcel leaves it out.
        m_isControlledFlag = true;
        
        String uploadInfo = null;
        try {
            // This reads the uploadInfo attribute of the res element at resIndex. A failed
            // lookup is treated the same as a missing attribute.
            uploadInfo = m_didl.getValue("res@dtcp:uploadInfo", m_index);
        } catch (RuntimeException e) {
        }
        
        // Problems in the document are reported as IllegalStateException, unlike the
        // IllegalArgumentException used for bad caller strings.
        if (uploadInfo == null) {
            throw new IllegalStateException("res@dtcp:uploadInfo is not exist");
        }
        
        if (uploadInfo.length() != 8) {
            throw new IllegalStateException("res@dtcp:uploadInfo is invalid length");
        }
        
        try {
            m_uploadInfo = Long.parseLong(uploadInfo, 16);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("parse error");
        }
    }
    
    /*
     * 桁数を自動的に足りない分だけ足す
     */
    static String intToHexString(int val, int insufficient) {
        // Integer.toHexString treats negative values as unsigned, so -1 yields "ffffffff";
        // Locale.ENGLISH keeps uppercasing independent of the device locale.
        String retval = Integer.toHexString(val);
        retval = retval.toUpperCase(Locale.ENGLISH);
        int length = retval.length();
        // Pads on the left to the requested width, e.g. intToHexString(255, 4) gives "00FF";
        // longer strings are returned unchanged.
        if (length != insufficient) {
            for (int i = length; i < insufficient; i++) {
                retval = "0" + retval;
            }
        }
        return retval;
    }

    /**
     * パーセルや通信で利用している DIDLLite のオブジェクト取り出し
     * 
     * @return パーセルや通信で利用している DIDLLiteのオブジェクト
     */
    DIDLLite getDIDLLite() {
        return m_didl;
    }
    
    /**
     * 
     * UploadInfoのビットの状態を取得する
     * 
     * @param bitPosition : ビット位置
     * @return ビットの状態
     */
    public boolean getUploadInfo(int bitPosition) {
        if ((bitPosition < 0) || (UPLOADINFO_BIT_MAX <= bitPosition)) {
            throw new IllegalArgumentException();
        }
        
        long mask = 1;
        // Shift binds tighter than &, so this is (m_uploadInfo >> bitPosition) & 1; for 0x40000000
        // and bit 30 it yields 1 and returns true.
        return (mask == (m_uploadInfo >> bitPosition & mask));
    }
    
    /*
     * 桁数を自動的に足りない分だけ足す
     */
    String longToHexString(long val, int insufficient) {
        String retval = Long.toHexString(val);
        retval = retval.toUpperCase(Locale.ENGLISH);
        int length = retval.length();
        
        if (length != insufficient) {
            for (int i = length; i < insufficient; i++) {
                retval = "0"  + retval;
            }
        }
        
        return retval;
    }
    
    /**
     * 
     * UploadInfoのDIDL-LiteタイプのXMLを設定する
     * 
     * @param src : 設定するUploadInfoのDIDL-Liteのクラス
     * @param resIndex : メタデータの中にあるresタグのインデックス
     */
    void setDIDLLite(DIDLLite src, int resIndex) {
        
        if (src == null) {
            throw new IllegalArgumentException("UploadInfo setDIDLLite argument is null");
        }
        
        m_didl = src;
        m_index = resIndex;
        
        m_isControlledFlag = true;
    }
    
    /**
     * 
     * UploadInfoのビットを設定する
     * 
     * @param bitPosition : ビット位置
     * @param isSet       : ビットの状態
     */
    public void setUploadInfo(int bitPosition, boolean isSet) {
        
        if ((bitPosition < 0) || (UPLOADINFO_BIT_MAX <= bitPosition)) {
            throw new IllegalArgumentException();
        }
        
        long mask = 1;
        // Bit positions are at most 31 and the long has 64 bits, so the shift never overflows; for
        // bit 31 the mask is 0x80000000.
        long bit = mask << bitPosition;
        if (isSet == false) {
            m_uploadInfo &= (~bit);
        }
        else {
            m_uploadInfo |= bit;
        }
        
        // The attribute is rewritten after every change so the document and the long stay in step;
        // setting bit 31 on 0 writes "80000000".
        String uploadInfo = longToHexString(m_uploadInfo, 8);
        
        ContentObject.setValue(m_didl, "res@dtcp:uploadInfo", uploadInfo, m_index, DIDLLite.NameSpace_t.NS_DTCP);
    }
    
    /**
     * 
     * UploadInfoの文字列を返す
     * 
     * @return UploadInfoの文字列
     */
    @Override
    public String toString() {
        return longToHexString(m_uploadInfo, 8);
    }
    
    /*
     * dump()の返す情報の表し方を変えるようなインターフェイスを持っている場合には0以外を設定する
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /*
     * クラスをパーセルに保存
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeLong(m_uploadInfo);
        
        if (m_isControlledFlag == true) {
            dest.writeInt(1);
        }
        else {
            dest.writeInt(0);
            dest.writeParcelable(m_didl, flags);
        }
   
    }
}
