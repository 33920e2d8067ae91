/*
 * Wraps one res element of a DIDL-Lite metadata tree. It keeps typed copies of the element's
 * attributes (address, size, duration, protocolInfo, upload fields) in fields, and writes every
 * change through to the tree when one is attached. A Res either owns a private tree, built from a
 * res string or an empty template, or points at index m_index of a tree shared with an enclosing
 * object, which is the controlled case. Constructors that have a tree call parseRes, which fills
 * the fields from the tree through getValue. Setters then update tree and field together and mark
 * the cached string stale so toString re-renders. Parceling writes the fields in a fixed order and
 * appends the tree only when this Res owns it.
 */
package jp.co.prirolix.dlna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DIDLLite&lt;item&gt;要素配下のres要素上のアクセサークラス
 * 実際の転送パラメータを格納します.<BR>
 * <BR>
 * アップロードで用いる転送用ファイルパスも保持します.<BR>
 */
public class Res implements Parcelable {

    private Uri m_importUri;

    private Uri m_uri;

    /**
     * -1 marks an absent or unparsable size. setSize accepts only zero or more, so -1 never
     * collides with a real value.
     */
    private long m_size = -1L;

    /**
     * Same -1 rule as m_size, for the dlna:cleartextSize attribute.
     */
    private long m_cleartextSize = -1L;

    /**
     * null when the attribute is absent, unparsable, or reported by Duration as not implemented.
     */
    private Duration m_duration;

    private String m_nrAudioChannels;

    private String m_bitrate;

    private String m_sampleFrequency;

    private String m_bitsPerSample;

    /**
     * -1 when absent or unparsable; setColorDepth rejects negatives.
     */
    private int m_colorDepth = -1;

    /**
     * -1 when absent or unparsable; setUploadedSize rejects negatives.
     */
    private long m_uploadedSize = -1L;

    /**
     * During parsing this is true only when the attribute text is exactly "1".
     */
    private boolean m_resumeUpload;

    /**
     * Passed with every tree read and write to pick this res element out of m_didl, so two Res
     * objects on one tree differ only by this value.
     */
    private int m_index;
    /**
     * Kept only in this object and in the parcel; never read from or written to the tree, and -1
     * until set.
     */
    private int m_transmitFileLinkProtection;
    /**
     * Like the other transmit fields, local to this object and carried through the parcel but
     * absent from the tree.
     */
    private String m_transmitFilepath;
    private String m_transmitIfoFilepath;

    // res要素の文字列表現をキャッシュし、更新がなければ再利用する
    private String m_resString;

    /**
     * true when toString must re-render from the tree. Every setter sets it, and only Res(String)
     * starts with false because its cached string already matches the tree.
     */
    private boolean m_renewFlag = true;

    /**
     * true when the tree belongs to another object or is absent. writeToParcel then sends only
     * flag 1 and leaves the tree out.
     */
    private boolean m_isControlledFlag = false;

    /**
     * null for Res(int) and for a controlled Res restored from a parcel. Every setter checks for
     * null and then only updates its field.
     */
    private DIDLLite m_didl;

    /**
     * Bound to the same tree and index as this Res whenever a tree is attached, through
     * setDIDLLite or the tree-based constructor.
     */
    private UploadInfo m_uploadInfo;
    private String m_resolution;
    /**
     * null when the protocolInfo attribute is missing or fails to parse.
     */
    private ProtocolInfo m_protocolInfo;

    /**
     * コンストラクタ.<BR>
     * <BR>
     */
    public Res() {
        // M marks values the res element must carry and O optional ones; the -1 and null values
        // are the absent markers the getters report.
        m_protocolInfo = null; // M
        m_uri = null; // M
        m_size = -1; // O
        m_cleartextSize = -1; // O
        m_duration = null; // O
        m_nrAudioChannels = null; // O
        m_bitrate = null; // O
        m_sampleFrequency = null; // O
        m_bitsPerSample = null; // O
        m_colorDepth = -1; // O
        m_resolution = null; // O
        m_importUri = null; // O
        m_uploadedSize = -1; // O
        m_resumeUpload = false; // O / default: 0
        m_uploadInfo = null; // O
        m_resString = null;
        m_transmitFilepath = null;
        m_transmitFileLinkProtection = -1;
        m_transmitIfoFilepath = null;
        m_index = 0;
        m_renewFlag = true;
        m_isControlledFlag = false;

        // Builds a private tree holding one empty res element in the default DIDL-Lite namespace.
        // A parse failure is swallowed, leaving the fields at their defaults.
        m_didl = new DIDLLite(2);
        try {
            m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><res></res></DIDL-Lite>");
        } catch (DataFormatException e) {
            // Noop
        }

    }

    /**
     * Creates a placeholder with no tree at the given index. Setters only change fields, and
     * toString returns the still-null cached string until setDIDLLite attaches a tree.
     */
    Res(int index) {
        m_didl = null;
        m_index = index;
        m_resString = null;
        m_renewFlag = true;
        m_isControlledFlag = true;
    }

    // Readするメンバ順番は書き出しメンバと同じにする
    private Res(Parcel source) {
        // Reads must match writeToParcel field for field; swapping any pair would shift every
        // later value.
        m_uri = (Uri) source.readParcelable(Uri.class.getClassLoader()); // M
        // エラーがある場合はnullになる
        m_protocolInfo = source.readParcelable(ProtocolInfo.class.getClassLoader()); // M
        m_size = source.readLong(); // O(-1 if not set)
        m_cleartextSize = source.readLong(); // O(-1 if not set)
        long duration = source.readLong(); // O(-1 if not set)
        // A missing duration is written as -1, and any value not above zero is restored as null.
        m_duration = (0 < duration ? new Duration(duration) : null);
        m_nrAudioChannels = source.readString(); // O
        m_bitrate = source.readString(); // O
        m_sampleFrequency = source.readString(); // O
        m_bitsPerSample = source.readString(); // O
        m_colorDepth = source.readInt(); // O(-1 if not set)
        m_resolution = source.readString(); // O
        m_importUri = (Uri) source.readParcelable(Uri.class.getClassLoader()); // O
        m_uploadedSize = source.readLong(); // O(-1 if not set)
        m_resumeUpload = source.readInt() == 0 ? false : true; // O
        m_index = source.readInt();
        m_transmitFilepath = source.readString(); // O
        m_transmitFileLinkProtection = source.readInt(); // O
        m_transmitIfoFilepath = source.readString(); // O

        m_uploadInfo = (UploadInfo) source.readParcelable(UploadInfo.class.getClassLoader()); // O

        // Forces toString to re-render, since the cached string is not parceled.
        m_renewFlag = true;
        m_isControlledFlag = false;

        // DIDLLiteが書き出されているかをintで判定する(1:書き出しなし 0:書き出しあり)
        int resfrag = source.readInt();
        if (resfrag == 1) {
            // A controlled Res comes back with no tree. Its setters then only change fields, and
            // getValue returns null.
            m_isControlledFlag = true;
        } else {
            // 親クラスから受信時のプロキシ参照Res以外
            m_didl = source.readParcelable(DIDLLite.class.getClassLoader());
            // The unparceled tree is a new object, so the children are rebound to it at this index
            // to keep their edits in the same tree as this Res.
            if (m_protocolInfo != null) {
                m_protocolInfo.setDIDLLite(m_didl, m_index);
            }
            if (m_uploadInfo != null) {
                m_uploadInfo.setDIDLLite(m_didl, m_index);
            }
        }
    }

    /**
     * コンストラクタ.<BR>
     * <BR>
     *
     * @param resString
     *            resタグのテキスト表現
     * @throws DataFormatException
     *             媒体データが異常な場合.
     */
    public Res(String resString) throws DataFormatException {

        // Null is rejected outright. A fragment that fails to parse throws DataFormatException
        // from addElementNS instead.
        if (resString == null) {
            throw new IllegalArgumentException("Res constructor argument is null");
        }

        m_didl = new DIDLLite(2);
        // Wraps the caller's fragment in a DIDL-Lite root that declares the prefixes used by
        // attribute names (upnp, dc, dlna, dtcp and others), so prefixed attributes such as
        // dlna:cleartextSize resolve.
        m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\">"
                + resString + "</DIDL-Lite>");
        m_index = 0;
        m_resString = resString;
        // The tree was built from resString, so the cache already matches it and toString returns
        // the input text unchanged until a setter runs.
        m_renewFlag = false;
        m_isControlledFlag = false;
        try {
            // Any failure to build ProtocolInfo, checked or runtime, leaves it null instead of
            // failing construction. A missing attribute reaches the ProtocolInfo constructor as
            // null.
            m_protocolInfo = new ProtocolInfo(this.getValue("protocolInfo"));
        } catch (DataFormatException e) {
            m_protocolInfo = null;
        } catch (RuntimeException e) {
            m_protocolInfo = null;
        }

        if (m_protocolInfo != null) {
            m_protocolInfo.setDIDLLite(m_didl, m_index);
        }

        // Must run after m_didl and m_index are set, because it reads every attribute through
        // getValue.
        parseRes();

    }

    /**
     * コンストラクタ.<BR>
     * <BR>
     *
     * @param didl
     * @param startIndex
     */
    Res(DIDLLite didl, int startIndex) {
        // Controlled componentで使用 startIndexはそのresが属する先頭の要素indexを渡す
        if (didl == null) {
            // A controlled Res needs a tree to point into; for a placeholder without one, Res(int)
            // is the constructor to use.
            throw new IllegalArgumentException("didl is null");
        }

        m_didl = didl;
        m_index = startIndex;
        m_resString = null;
        m_renewFlag = true;
        m_isControlledFlag = true;
        try {
            // ProtocolInfo reads its attribute straight from the shared tree at this index; an
            // IllegalArgumentException from it leaves the field null.
            m_protocolInfo = new ProtocolInfo(m_didl, m_index);
        } catch (IllegalArgumentException e) {
            m_protocolInfo = null;
        }
        parseRes();

    }

    /**
     * Maps a full key such as "res@size" to its typed setter so tree and field stay in step, and
     * returns true when it handled the key. Keys not starting with "res", or unknown ones like
     * "res@foo", return false and the caller writes them raw.
     */
    private boolean confirmResMethod(String param, String value) {

        boolean ret = false;
        if (param.startsWith("res")) {

            if (param.equals("res")) {
                setUri(Uri.parse(value));
                ret = true;
            } else if (param.equals("res@protocolInfo")) {
                ProtocolInfo prof = null;
                try {
                    prof = new ProtocolInfo(value);
                } catch (DataFormatException egnore) {
                    prof = null;
                }
                // An unparsable protocolInfo leaves prof null, which setProtocolInfo rejects with
                // IllegalArgumentException.
                setProtocolInfo(prof);
                ret = true;
            } else if (param.equals("res@size")) {
                // Long.valueOf throws NumberFormatException for text like "12kB". As a subclass of
                // IllegalArgumentException it reaches setValue's caller as that type, and setSize
                // rejects a negative number.
                setSize(Long.valueOf(value).longValue());
                ret = true;
            } else if (param.equals("res@dlna:cleartextSize")) {
                setCleartextSize(Long.valueOf(value).longValue());
                ret = true;
            } else if (param.equals("res@duration")) {
                Duration duration = null;
                try {
                    duration = new Duration(value);
                } catch (DataFormatException e) {
                    // Converted so every bad value surfaces as IllegalArgumentException, as
                    // setValue declares.
                    throw new IllegalArgumentException("argument is invalid");
                }
                setDuration(duration);
                ret = true;
            } else if (param.equals("res@nrAudioChannels")) {
                setNrAudioChannels(value);
                ret = true;
            } else if (param.equals("res@bitrate")) {
                setBitrate(value);
                ret = true;
            } else if (param.equals("res@sampleFrequency")) {
                setSampleFrequency(value);
                ret = true;
            } else if (param.equals("res@bitsPerSample")) {
                setBitsPerSample(value);
                ret = true;
            } else if (param.equals("res@colorDepth")) {
                setColorDepth(Integer.valueOf(value).intValue());
                ret = true;
            } else if (param.equals("res@resolution")) {
                setResolution(value);
                ret = true;
            } else if (param.equals("res@importUri")) {
                setImportUri(Uri.parse(value));
                ret = true;
            } else if (param.equals("res@dlna:uploadedSize")) {
                setUploadedSize(Long.valueOf(value).longValue());
                ret = true;
            } else if (param.equals("res@dlna:resumeUpload")) {
                // Uses ContentObject's boolean interpretation, whereas parseRes counts only the
                // text "1" as true.
                setResumeUpload(ContentObject.interpretBooleanValue(value));
                ret = true;
            } else if (param.equals("res@dtcp:uploadInfo")) {
                setUploadInfo(new UploadInfo(value));
                ret = true;
            }

        }

        return ret;
    }

    private String getUriValue() {
        String uri = null;
        try {
            // The plain "res" key, with no @, is the one setUri writes for the content address. A
            // missing tree or any lookup error yields null.
            uri = m_didl.getValue("res", m_index);
        } catch (RuntimeException e) {
            // ignore
        }
        return uri;
    }

    /**
     * Resの初期解析処理.<BR>
     * <BR>
     */
    private void parseRes() {

        // Optionalなものを解析
        // size, dlna:cleartextSize, colorDepth, dlna:uploadedSize, dlna:resumeUpload

        // size
        String duration = getValue("size");
        // Every numeric attribute follows the same rule: absent or unparsable text becomes -1. For
        // example, "abc" or "1.5" for size gives -1 rather than an exception.
        if (duration == null) {
            m_size = -1;

        } else if (duration != null) {
            try {
                m_size = Long.valueOf(duration);
            } catch (NumberFormatException e) {
                m_size = -1;
            }
        }

        // dlna:cleartextSize
        String cleartextSize = getValue("dlna:cleartextSize");
        if (cleartextSize == null) {
            m_cleartextSize = -1;
        } else if (cleartextSize != null) {
            try {
                m_cleartextSize = Long.valueOf(cleartextSize);
            } catch (NumberFormatException e) {
                m_cleartextSize = -1;
            }
        }

        // colorDepth
        String colorDepth = getValue("colorDepth");
        if (colorDepth == null) {
            m_colorDepth = -1;

        } else if (colorDepth != null) {
            try {
                m_colorDepth = Integer.valueOf(colorDepth);
            } catch (NumberFormatException e) {
                m_colorDepth = -1;
            }
        }

        // dlna:uploadedSize
        String uploadedSize = getValue("dlna:uploadedSize");
        if (uploadedSize == null) {
            m_uploadedSize = -1;

        } else if (uploadedSize != null) {
            try {
                m_uploadedSize = Long.valueOf(uploadedSize);
            } catch (NumberFormatException e) {
                m_uploadedSize = -1;
            }
        }

        // dlna:resumeUpload
        String resumeUpload = getValue("dlna:resumeUpload");
        if (resumeUpload == null) {
            m_resumeUpload = false;
        } else if (resumeUpload != null) {
            // Only the exact text "1" counts as true; "true" and "0" both give false.
            if (resumeUpload.equals("1")) {
                m_resumeUpload = true;
            } else {
                m_resumeUpload = false;
            }
        }

        // Fields are assigned directly rather than through setters, so parsing neither rewrites
        // the tree nor marks the cached string stale.
        parseResXML();

    }

    private void parseResXML() {

        // uri
        String uri = getUriValue();
        if (uri == null) {
            m_uri = null;
        } else {
            m_uri = Uri.parse(uri);
        }

        // duration
        String duration = getValue("duration");
        if (duration == null) {
            m_duration = null;
        } else {
            try {
                m_duration = new Duration(duration);
                // A Duration that reports isNotImplemented is stored as null, so getDuration never
                // returns one.
                if (m_duration.isNotImplemented()) {
                    m_duration = null;
                }
            } catch (DataFormatException e) {
                m_duration = null;
            }
        }

        // dtcp:uploadInfo
        String uploadInfoStr = getValue("dtcp:uploadInfo");
        if (uploadInfoStr == null) {
            m_uploadInfo = null;
        } else {
            try {
                // The attribute text is only checked for presence, because UploadInfo is built
                // from the tree at this index. Any runtime failure leaves the field null.
                m_uploadInfo = new UploadInfo(m_didl, m_index);

            } catch (IllegalStateException e) {
                // ignore
                m_uploadInfo = null;

            } catch (RuntimeException e) {
                // ignore
                m_uploadInfo = null;
            }
        }

        // importUri
        String importUri = getValue("importUri");
        if (importUri == null) {
            m_importUri = null;
        } else {
            m_importUri = Uri.parse(importUri);
        }
        // nrAudioChannels
        m_nrAudioChannels = getValue("nrAudioChannels");

        // bitrate
        m_bitrate = getValue("bitrate");

        // sampleFrequency
        m_sampleFrequency = getValue("sampleFrequency");

        // bitsPerSample
        m_bitsPerSample = getValue("bitsPerSample");

        // resolution
        m_resolution = getValue("resolution");
    }

    /**
     * 文字列のデスクライブが可能.<BR>
     * <BR>
     *
     * @return 常に0を返します。
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * このres要素上の属性をすべて取得する.<BR>
     * <BR>
     *
     * @return key文字列:value文字列のHashMap
     */
    public HashMap<String, String> getAttributesValues() {

        HashMap<String, String> map = new HashMap<String, String>();

        // Reads every attribute of this index's res element, keyed by node name so prefixed ones
        // keep their prefix, e.g. "dlna:cleartextSize". A missing element throws
        // IllegalStateException, and an attribute whose value raises DOMException is skipped.
        Element elem = m_didl.getElement("res", m_index);
        if (elem == null) {
            throw new IllegalStateException("res element is not exist");
        } else {
            NamedNodeMap atts = elem.getAttributes();
            if (atts != null) {
                int attLength = atts.getLength();
                for (int i = 0; i < attLength; i++) {
                    Node att = atts.item(i);
                    try {
                        map.put(att.getNodeName(), att.getNodeValue());
                    } catch (DOMException e) {
                        // ignore illegal case
                    }
                }
            }
        }
        return map;
    }

    /**
     * ビットレートの取得.<BR>
     * <BR>
     * 現在のres要素の持つbitrate属性の値を返します.<BR>
     *
     * @return 現在セットされているbitrate属性の値　 設定された属性値がない場合はnullを返します.
     */
    public String getBitrate() {
        return m_bitrate;
    }

    /**
     * サンプルあたりビット数の取得.<BR>
     * <BR>
     * 現在のres要素の持つbitsPerSample属性の値を返します.<BR>
     *
     * @return 現在セットされているbitsPerSample属性の値　 設定された属性値がない場合はnullを返します.
     */
    public String getBitsPerSample() {
        return m_bitsPerSample;
    }

    /**
     * 暗号化前のオリジナルファイルサイズの取得.<BR>
     * <BR>
     *
     * @return 現在設定されているファイルサイズ　設定されていない場合は-1を返します.
     */
    public long getCleartextSize() {

        return m_cleartextSize;
    }

    /**
     * 色深度の取得.<BR>
     * <BR>
     * 現在のres要素の持つcolorDepth属性の値を返します.<BR>
     *
     * @return 現在セットされているcolorDepth属性の値　 設定された属性値がない場合は-1を返します.
     */
    public int getColorDepth() {
        return m_colorDepth;
    }

    /**
     * DIDLLiteの取得.
     * @return
     */
    DIDLLite getDIDLLite() {
    	// Returns the tree itself. Edits made through it change what getValue reads, but they do
    	// not update parsed fields such as m_size.
    	return m_didl;
    }

    /**
     * 現在の再生時間の取得.<BR>
     * <BR>
     * 現在のres要素の持つdurarion属性の値を返します.<BR>
     *
     * @return 現在セットされているduration属性の値　 設定された属性値がない場合はnullを返します.
     */
    public Duration getDuration() {
        return m_duration;
    }

    /**
     * コンテンツの取得先URIの取得.<BR>
     * <BR>
     * 現在のres要素の持つimportUri属性の解釈済み値を返します.<BR>
     *
     * @return 現在セットされているimportUri属性の解釈済み値　 設定された属性値がない場合はnullを返します.
     */
    public Uri getImportUri() {
        return m_importUri;
    }

    int getIndex() {
        return m_index;
    }

    /**
     * オーディオチャンネル数の取得.<BR>
     * <BR>
     * 現在のres要素の持つnrAudioChannels属性の値を返します.<BR>
     *
     * @return 現在セットされているnrAudioChannels属性の値　 設定された属性値がない場合はnullを返します.
     */
    public String getNrAudioChannels() {
        return m_nrAudioChannels;
    }

    /**
     * コンテンツのプロトコル情報の取得.<BR>
     * <BR>
     * 現在のres要素の持つprotocolInfo属性の値を返します.<BR>
     *
     * @return protocolInfo属性の値 設定されていない場合はnullを返します.
     */
    public ProtocolInfo getProtocolInfo() {
        return m_protocolInfo;
    }

    /**
     * 動画の解像度情報の取得.<BR>
     * <BR>
     * 現在のres要素の持つresolution属性の値を返します.<BR>
     *
     * @return 現在セットされているresolution属性の値　 設定された属性値がない場合はnullを返します.
     */
    public String getResolution() {

        return m_resolution;
    }

    /**
     * 転送レジューム対応設定の取得.<BR>
     * <BR>
     * 現在のres要素の持つresumeUpload属性の値を返します.<BR>
     *
     * @return 現在セットされているresumeUpload属性の値<BR>
     *         設定された属性値がない場合はfalse(resumeUpload=0と同義)を返します.
     */
    public boolean getResumeUpload() {
        return m_resumeUpload;
    }

    /**
     * サンプリング周波数の取得.<BR>
     * <BR>
     * 現在のres要素の持つsampleFrequency属性の値を返します.<BR>
     *
     * @return 現在セットされているsampleFrequency属性の値　 設定された属性値がない場合はnullを返します.
     */
    public String getSampleFrequency() {
        return m_sampleFrequency;
    }

    /**
     * コンテンツのファイルサイズの取得.<BR>
     * <BR>
     * 現在のres要素の持つsize属性の値を返します.<BR>
     *
     * @return 現在設定されているファイルサイズ　設定されていない場合は-1を返します.
     *
     */

    public long getSize() {
        return m_size;
    }

    /**
     * 転送用ファイルの種別取得.<BR>
     * <BR>
     * 転送用ファイルの種別を取得します.<BR>
     *
     * @return 転送用ファイルの種別
     */
    public int getTransmitFileLinkProtectionType() {
        // -1 until setTransmitFileLinkProtectionType is called.
        return m_transmitFileLinkProtection;
    }

    /**
     * 転送用ファイルの場所取得.<BR>
     * <BR>
     * 転送用ファイルの場所を取得します.<BR>
     *
     * @return 転送用ファイルの場所 未設定の場合はnullを返します.
     */
    public String getTransmitFilePath() {
        return m_transmitFilepath;
    }

    /**
     * 転送用IFOファイルの場所取得.<BR>
     * <BR>
     * 転送用IFOファイルの場所を取得します.<BR>
     *
     * @return 転送用IFOファイルの場所 未設定の場合はnullを返します.
     */

    public String getTransmitIFOFilePath() {
        return m_transmitIfoFilepath;
    }

    /**
     * DTCP-IP拡張アップロード時宛先情報各種情報の取得.<BR>
     * <BR>
     *
     * @return 現在設定されているUploadInfoタグ　設定されていない場合はnullを返します.
     *
     */
    public UploadInfo getUploadInfo() {
        return m_uploadInfo;
    }

    /**
     * アップロード済みサイズの取得.<BR>
     * <BR>
     *
     * @return 現在設定されているアップロード済みサイズ　設定されていない場合は-1を返します.
     */
    public long getUploadedSize() {
        return m_uploadedSize;
    }

    /**
     * コンテンツへアクセスするURLの取得.<BR>
     * <BR>
     * res要素の中の実データ取得先URLを取得します.<BR>
     *
     * @return リクエスト転送先URL
     */
    public Uri getUri() {
        return m_uri;

    }

    /**
     * Res内属性値の取得.<BR>
     * <BR>
     * res要素の任意のXML属性値を取得します.<BR>
     * 属性名のみを指定します(例："importUri") <BR>
     * 属性名は大文字小文字を識別します.<BR>
     *
     * @param tagname
     *            取得する属性名
     *
     * @return 取得された値 存在しない場合はnullを返します
     * @throws IllegalArgumentException
     *             tagnameがnullまたは空の場合.
     */
    public String getValue(String tagname) {
        if (tagname == null) {
            throw new IllegalArgumentException("name is null");
        }
        if ("".equals(tagname)) {
            throw new IllegalArgumentException("name is empty");
        }

        // resの特定属性参照
        String resAtt = "res@" + tagname;

        String value = null;
        try {
            value = m_didl.getValue(resAtt, m_index);
        } catch (RuntimeException e) {
            // ignore
        }

        return value;
    }

    /**
     * ビットレートの設定.<BR>
     * <BR>
     * res要素の持つbitrate属性値をセットします.<BR>
     *
     * @param bitrate
     *            セットするbitrate属性値 nullを指定した場合、bitrate属性値をres要素から削除します.
     */
    public void setBitrate(String bitrate) {
        // Like every tree-backed setter, this writes the tree first when one is attached, then the
        // field, then marks the cached string stale so the next toString re-renders.
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@bitrate", bitrate, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_bitrate = bitrate;
        m_renewFlag = true;
    }

    /**
     * サンプルあたりビット数の設定.<BR>
     * <BR>
     * res要素の持つbitsPerSample属性値をセットします.<BR>
     *
     * @param bitsPerSample
     *            セットするbitsPerSample属性値 nullを指定した場合、bitsPerSample属性値をres要素から削除します.
     */
    public void setBitsPerSample(String bitsPerSample) {

        if (m_didl != null) {

            ContentObject.setValue(m_didl, "res@bitsPerSample", bitsPerSample, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_bitsPerSample = bitsPerSample;
        m_renewFlag = true;
    }

    /**
     * 暗号化前のオリジナルファイルサイズの設定.<BR>
     * <BR>
     *
     * @param size
     *            設定するファイルサイズ.
     * @throws IllegalArgumentException
     *             ファイルサイズが0より小さい場合.
     */
    public void setCleartextSize(long size) {
        // Zero is allowed, which keeps -1 free as the absent marker.
        if (size < 0L)
            throw new IllegalArgumentException();

        // Uses the DLNA namespace for this dlna:-prefixed attribute, unlike the plain attributes
        // written with NS_XMLNS.
        if (m_didl != null)
            ContentObject.setValue(m_didl, "res@dlna:cleartextSize", String.valueOf(size), m_index,
                    DIDLLite.NameSpace_t.NS_DLNA);

        m_cleartextSize = size;
        m_renewFlag = true;
    }

    /**
     * 色深度の設定.<BR>
     * <BR>
     * res要素の持つcolorDepth属性値をセットします.<BR>
     *
     * @param colorDepth
     *            セットするcolorDepth属性値
     * @throws IllegalArgumentException
     *             引数が不正な場合.(負数)
     */
    public void setColorDepth(int colorDepth) {
        if (colorDepth < 0)
            throw new IllegalArgumentException();

        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@colorDepth", String.valueOf(colorDepth), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        m_colorDepth = colorDepth;
        m_renewFlag = true;
    }

    /**
     * DIDLLiteの設定.<BR>
     * <BR>
     *
     * @param didl
     * @param startIndex
     */
    void setDIDLLite(DIDLLite didl, int startIndex) {
        // Controlled componentで使用 startIndexはそのresが属する先頭の要素indexを渡す
        if (didl == null) {
            throw new IllegalArgumentException("Res setDIDLLite argument is null");
        }
        // Rebinds this Res and its ProtocolInfo and UploadInfo children to a shared tree. The
        // fields keep their current values and are not reparsed from the new tree.
        m_didl = didl;
        m_index = startIndex;
        // Marking it controlled makes writeToParcel leave the shared tree out.
        m_isControlledFlag = true;

        if (m_protocolInfo != null) {
            m_protocolInfo.setDIDLLite(m_didl, m_index);
        }
        if (m_uploadInfo != null) {
            m_uploadInfo.setDIDLLite(m_didl, m_index);
        }
    }

    /**
     * 現在の再生時間の設定.<BR>
     * <BR>
     * res要素の持つduration属性値をセットします.<BR>
     *
     * @param duration
     *            セットするduration属性値
     * @throws IllegalArgumentException
     *             引数が無効な場合(null値).
     */
    public void setDuration(Duration duration) {
        if (duration == null) {
            throw new IllegalArgumentException("argument is null");
        }

        if (m_didl != null) {
            // Writes Duration.toString as the attribute text, which parseResXML reads back through
            // the Duration string constructor.
            ContentObject.setValue(m_didl, "res@duration", duration.toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        m_duration = duration;
        m_renewFlag = true;

    }

    /**
     * コンテンツの取得先URIの設定.<BR>
     * <BR>
     * res要素の持つimportUri属性値をセットします.<BR>
     *
     * @param importUri
     *            セットするimportUri属性値
     * @throws IllegalArgumentException
     *             引数が無効な場合(null値).
     */
    public void setImportUri(Uri importUri) {
        if (importUri == null) {
            throw new IllegalArgumentException("argument is null");
        }

        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@importUri", importUri.toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        m_importUri = importUri;
        m_renewFlag = true;
    }

    /**
     * オーディオチャンネル数の設定.<BR>
     * <BR>
     * res要素の持つnrAudioChannels属性値をセットします.<BR>
     *
     * @param nrof
     *            セットするnrAudioChannels属性値 nullを指定した場合、nrAudioChannels属性値をres要素から削除します.
     */
    public void setNrAudioChannels(String nrof) {
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@nrAudioChannels", nrof, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        m_nrAudioChannels = nrof;
        m_renewFlag = true;

    }

    /**
     * コンテンツのプロトコル情報の設定.<BR>
     * <BR>
     * res要素の持つprotocolInfo属性値をセットします.<BR>
     *
     * @param protocolInfo
     *            セットするprotocolInfo属性値
     * @throws IllegalArgumentException
     *             引数が無効な場合(null値).
     */
    public void setProtocolInfo(ProtocolInfo protocolInfo) {
        if (protocolInfo == null) {
            throw new IllegalArgumentException("info is null");
        }

        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", protocolInfo.toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
            // Binds the given object to this tree and index, as the constructors do; with no tree
            // it stays unbound.
            protocolInfo.setDIDLLite(m_didl, m_index);
        }

        m_protocolInfo = protocolInfo;
        m_renewFlag = true;

    }

    /**
     * 動画の解像度情報の設定.<BR>
     * <BR>
     * res要素の持つresolutionをセットします.<BR>
     *
     * @param resolution
     *            解像度のx,y値をxの直後に"x"を付加して連結した文字列("640x480")
     */
    public void setResolution(String resolution) {

        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@resolution", resolution, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_resolution = resolution;
        m_renewFlag = true;

    }

    /**
     * 転送レジューム対応設定の設定.<BR>
     * <BR>
     * res要素の持つresumeUpload属性値をセットします.<BR>
     *
     * @param resumeUpload
     *            アップロードレジューム対応可(true)/不可(false)
     */
    public void setResumeUpload(boolean resumeUpload) {
        // Stored as "1" or "0", matching the exact "1" test in parseRes.
        int value = resumeUpload ? 1 : 0;
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@dlna:resumeUpload", String.valueOf(value), m_index,
                    DIDLLite.NameSpace_t.NS_DLNA);
        }
        m_resumeUpload = resumeUpload;
        m_renewFlag = true;

    }

    /**
     * サンプリング周波数の設定.<BR>
     * <BR>
     * res要素の持つsampleFrequency属性値をセットします.<BR>
     *
     * @param sampleFrequency
     *            セットするsampleFrequency属性値 nullを指定した場合、sampleFrequency属性値をres要素から削除します.
     */
    public void setSampleFrequency(String sampleFrequency) {
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@sampleFrequency", sampleFrequency, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_sampleFrequency = sampleFrequency;
        m_renewFlag = true;

    }

    /**
     * コンテンツのファイルサイズの設定.<BR>
     * <BR>
     * res要素の持つsize属性値をセットします.<BR>
     *
     * @param size
     *            セットするsize属性値
     * @throws IllegalArgumentException
     *             引数の値の範囲が異常な場合.(負数)
     */
    public void setSize(long size) {
        // Zero is accepted; only negatives are rejected, so -1 stays the absent marker.
        if (size < 0) {
            throw new IllegalArgumentException("out of range");
        }

        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@size", String.valueOf(size), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_size = size;
        m_renewFlag = true;

    }

    /**
     * 転送用ファイルの設定.<BR>
     * <BR>
     * 転送用ファイルの種別を設定します.<BR>
     *
     * @param type
     *            転送用ファイルの種別
     */
    public void setTransmitFileLinkProtectionType(int type) {
        // Local only: never written to the tree, but carried through the parcel.
        m_transmitFileLinkProtection = type;
    }

    /**
     * 転送用ファイルの場所設定.<BR>
     * <BR>
     * 転送用ファイルの場所を設定します.<BR>
     *
     * @param path
     *            転送用ファイルの場所 未設定の場合はnullを設定します.
     */
    public void setTransmitFilePath(String path) {
        m_transmitFilepath = path;
    }

    /**
     * 転送用IFOファイルの場所設定.<BR>
     * <BR>
     * 転送用IFOファイルの場所を設定します.<BR>
     *
     * @param path
     *            転送用IFOファイルの場所 未設定の場合はnullを設定します.
     */
    public void setTransmitIFOFilePath(String path) {
        m_transmitIfoFilepath = path;
    }

    /**
     * DTCP-IP拡張アップロード時宛先情報各種情報の設定.<BR>
     * <BR>
     *
     * @param info
     *            設定するUploadInfo
     * @throws IllegalArgumentException
     *             引数がnullの場合
     *
     */
    public void setUploadInfo(UploadInfo info) {
        // Unlike the string setters, this one cannot remove the attribute, because null is
        // rejected.
        if (info == null) {
            throw new IllegalArgumentException("argument is null");
        }
        m_uploadInfo = info;
        m_renewFlag = true;
        if (m_didl != null) {
            // Uses the DTCP namespace for this dtcp:-prefixed attribute, then binds info to this
            // tree and index.
            ContentObject.setValue(m_didl, "res@dtcp:uploadInfo", info.toString(), m_index,
                    DIDLLite.NameSpace_t.NS_DTCP);
            info.setDIDLLite(m_didl, m_index);
        }
    }

    /**
     * アップロード済みサイズの設定.<BR>
     * <BR>
     *
     * @param value
     *            アップロード済みサイズ 0以上の値を取る
     * @throws IllegalArgumentException
     *             引数が負数の場合.
     */
    public void setUploadedSize(long value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        if (m_didl != null) {
            // DLNA namespace, like cleartextSize and resumeUpload.
            ContentObject.setValue(m_didl, "res@dlna:uploadedSize", String.valueOf(value), m_index,
                    DIDLLite.NameSpace_t.NS_DLNA);
        }
        m_uploadedSize = value;
        m_renewFlag = true;

    }

    /**
     * コンテンツへアクセスするURLの設定.<BR>
     * <BR>
     * res要素の中の実データ取得先URLをセットします.<BR>
     *
     * @param uri
     *            セットするURI
     * @throws IllegalArgumentException
     *             引数が無効な場合(null値）
     */
    public void setUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }

        if (m_didl != null) {
            // Writes under the plain "res" key that getUriValue reads back.
            ContentObject.setValue(m_didl, "res", uri.toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        m_uri = uri;
        m_renewFlag = true;

    }

    /**
     * Res内タグ値の設定.<BR>
     * <BR>
     * res要素内の任意のXML属性値、または任意タグテキスト値をセットします.<BR>
     * 既定のres属性名("res@size"など)の場合は対応する設定メソッドで設定します.<BR>
     * それ以外の場合はDIDLLiteへそのまま設定します.<BR>
     *
     * @param name
     *            セットする要素・属性名
     * @param value
     *            セットする値
     *
     * @throws IllegalArgumentException
     *             引数が無効な場合(null値、空のname、無効な値).
     */
    public void setValue(String name, String value) {

        boolean exist_exp = false;

        if (name == null || "".equals(name) || value == null) {
            // valueにnullを指定した場合も属性値nullにして書き込めてしまうため例外とする
            throw new IllegalArgumentException("argument is invalid");
        }

        // For example, ("res@size", "1024") goes through setSize and updates both m_size and the
        // tree. ("res@foo", "x") returns false and is written raw below, and ("res@size", "-5") is
        // rejected by setSize.
        exist_exp = confirmResMethod(name, value);

        // 既定のres属性でない場合はDIDLLiteへ直接設定する
        if (exist_exp == false) {
            try {
                // Raw writes use NS_UNKNOWN and leave every parsed field unchanged, so a getter
                // keeps returning the old value. A DOMException is rethrown as
                // IllegalArgumentException.
                m_didl.setValue(name, value, m_index, DIDLLite.NameSpace_t.NS_UNKNOWN);
                m_renewFlag = true;
            } catch (DOMException e) {
                throw new IllegalArgumentException("argument is invalid", e);
            }

        }

    }

    /**
     * res要素のテキスト表現の取得.
     *
     * @return res要素の文字列表現.
     */
    @Override
    public String toString() {

        // Re-renders this index's res element only when a setter or constructor has marked it
        // stale and a tree exists. Otherwise it returns the cached text, which stays null for a
        // Res that never had a tree.
        if (m_renewFlag && m_didl != null) {
            m_resString = m_didl.getTagEx("res", m_index);
            m_renewFlag = false;
        }

        return m_resString;

    }

    /**
     * Writes fields in exactly the order Res(Parcel) reads them; adding a field means adding it at
     * the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readとwriteのメンバ順を統一させること

        dest.writeParcelable(m_uri, flags); // M

        // エラーがある場合はnullになる
        dest.writeParcelable(m_protocolInfo, flags); // M
        dest.writeLong(m_size); // O(-1 if not set)
        dest.writeLong(m_cleartextSize); // O(-1 if not set)
        // Duration goes across as milliseconds, or -1 when absent.
        dest.writeLong((m_duration != null ? m_duration.getTimeMillis() : -1)); // O(-1 if
                                                                                // not set)
        dest.writeString(m_nrAudioChannels); // O
        dest.writeString(m_bitrate); // O
        dest.writeString(m_sampleFrequency); // O
        dest.writeString(m_bitsPerSample); // O
        dest.writeInt(m_colorDepth); // O(-1 if not set)
        dest.writeString(m_resolution); // O
        dest.writeParcelable(m_importUri, flags); // O
        dest.writeLong(m_uploadedSize); // O(-1 if not set)
        // The boolean goes across as 1 or 0.
        dest.writeInt(m_resumeUpload == true ? 1 : 0); // O
        dest.writeInt(m_index);
        dest.writeString(m_transmitFilepath);
        dest.writeInt(m_transmitFileLinkProtection);
        dest.writeString(m_transmitIfoFilepath);
        dest.writeParcelable(m_uploadInfo, flags); // O

        // A controlled Res sends flag 1 and no tree, because the tree belongs to its parent.
        // Otherwise flag 0 is followed by the whole owned tree, which can be large.
        if (m_isControlledFlag) {
            // 親クラスから受信時のプロキシ参照Res
            dest.writeInt(1);

        } else {
            dest.writeInt(0);

            // 取得先のDIDLLiteを全て含む ★量大
            dest.writeParcelable(m_didl, flags);
        }

    }

    /**
     * Parcelableの実装に必須.<br>
     * <br>
     */
    public static final Parcelable.Creator<Res> CREATOR = new Parcelable.Creator<Res>() {
        @Override
        public Res createFromParcel(Parcel source) {
            // Delegates to the private Parcel constructor, which mirrors writeToParcel.
            return new Res(source);
        }

        @Override
        public Res[] newArray(int size) {
            return new Res[size];
        }
    };

}
