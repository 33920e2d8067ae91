/*
 * Builds and carries a manual, channel-based schedule-recording request as SRS XML held in a
 * DIDLLite document inherited from SrsObject. The three-argument constructor validates its inputs,
 * loads a fixed default document (quality MS, start NOW, duration P08:00:00, unuse timeout 30) and
 * then writes the channel ID, the GG channel ID and the timeout through the public setters. Each
 * channel setter writes the ID and also sets that element's type attribute to GG_SI. Other
 * constructors wrap caller XML or restore the document from a Parcel, and writeToParcel sends only
 * that document.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.DOMException;

/**
 * 
 * Alpha SRS Manual オブジェクト用クラス
 * 
 */
public class SrsManual extends SrsObject implements Parcelable {
    
    /**
     * Alpha SrsManual オブジェクトのdefaultメタデータ
     */
    private static final String SRS_MANUAL_DEFAULT_XML = 
            "<srs xmlns=\"urn:schemas-upnp-org:av:srs\" xmlns:vli=\"urn:schemas-panasonic-com:vli\">" +
                "<item id=\"\">" +
                    "<title></title>" +
                    "<class>OBJECT.RECORDSCHEDULE.DIRECT.MANUAL</class>" +
                    "<desiredRecordQuality type=\"DEFAULT\">MS</desiredRecordQuality>" +
                    "<scheduledStartDateTime>NOW</scheduledStartDateTime>" +
                    "<scheduledDuration>P08:00:00</scheduledDuration>" +
                    "<vli:reserveType>Time</vli:reserveType>" +
                    "<vli:ippltvMode>1</vli:ippltvMode>" +
                    "<vli:ippltvTerminateMode>ContentUnuseTimeout</vli:ippltvTerminateMode>" +
                    "<vli:ippltvContentUnuseTimeout>30</vli:ippltvContentUnuseTimeout>" +
                "</item>" +
            "</srs>";
    
    /**
     * 
     * Androidで定義されているCreator フィールドはParcelableApiを受け取り、クラスの複数インスタンス作成を
     * 手助けするヘルパーインターフェイス
     *
     */
    public static final Parcelable.Creator<SrsManual> CREATOR = new Parcelable.Creator<SrsManual>() {

        /*
         * Parcelから単一のインスタンス<T>を作成
         * @param source : パーセルからクラスのオブジェクトを取り出す
         */
        @Override
        public SrsManual createFromParcel(Parcel source) {
            // Restores the document through SrsObject's parcel constructor, matching what
            // writeToParcel writes.
            return new SrsManual(source);
        }

        /*
         * 指定した型<T>の配列を作成
         */
        @Override
        public SrsManual[] newArray(int size) {
            return new SrsManual[size];
        }
    };

    /**
     * 
     * SrsManualオブジェクトのパーセル用コンストラクタ
     * 
     * @param source : パーセルからクラスのオブジェクトを取り出す。
     */
    protected SrsManual(Parcel source) {
        super(source);
    }

    /**
     * 
     * SrsManualオブジェクトのコンストラクタ
     * @param xml srs定義のxmlデータを渡す。
     * @throws DataFormatException
     * 
     */
    public SrsManual(String xml) throws DataFormatException {
        super(xml);
    }

    /**
     * @param channelID : 予約対象のチャンネルID
     * @param ggChannelID : GGチャンネルID
     * @param ippltvTimeout : iPPLTVセッション維持タイムアウト時間
     */
    public SrsManual(String channelID, String ggChannelID, int ippltvTimeout) {
        
        // Both IDs are checked up front so the document is never built for a call that would then
        // fail in a setter.
        if (((channelID == null) || (ggChannelID == null))) {
            throw new IllegalArgumentException();
        }
        
        // Same 0 to 600 inclusive range as setIppltvContentUnuseTimeout: 0 and 600 pass, 601
        // throws.
        if ((ippltvTimeout < 0) || (600 < ippltvTimeout)) {
            throw new IllegalArgumentException("invalid argument");
        }
        
        // This constructor runs SrsObject's no-argument constructor, so m_didl is set here; it has
        // to exist before the setters below dereference it.
        try {
            // 固定のデフォルトXMLなのでDataFormatExceptionは発生しない
            m_didl = new DIDLLite(SRS_MANUAL_DEFAULT_XML);
        } catch (DataFormatException e) {
        }
        // Each setter repeats its own null or range check, so the checks above only make a failure
        // happen earlier.
        setScheduledChannelId(channelID);
        setGgChannelId(ggChannelID);
        setIppltvContentUnuseTimeout(ippltvTimeout);
    }

    /*
     * dump()の返す情報の表し方を変えるようなインターフェイスを持っている場合には0以外を設定する
     */
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * 
     * 視聴・録画品質を設定
     * 
     * @param quality :レコードモードの設定
     */
    public void setDesiredRecordQuality(String quality) {
        
        if (quality == null) {
            throw new IllegalArgumentException();
        }
        
        try {
            m_didl.setValue("desiredRecordQuality", quality, 0, DIDLLite.NameSpace_t.NS_XMLNS);
        } catch (DOMException e) {
            throw new IllegalArgumentException("argument is invalid", e);
        }

    }

    /**
     * 
     * GGチャンネルIDを設定
     * 
     * @param ggChannelId : GGチャンネルIDの設定
     */
    public void setGgChannelId(String ggChannelId) {
        if (ggChannelId == null) {
            throw new IllegalArgumentException();
        }
        
        try {
            // The ID and its type attribute are written as a pair; a DOMException from either call
            // is rethrown as IllegalArgumentException.
            m_didl.setValue("vli:ggChannelID", ggChannelId, 0, DIDLLite.NameSpace_t.NS_XMLNS);
            m_didl.setValue("vli:ggChannelID@type", "GG_SI", 0, DIDLLite.NameSpace_t.NS_XMLNS);
        } catch (DOMException e) {
            throw new IllegalArgumentException("argument is invalid", e);
        }
    }

    /**
     * 
     * iPPLTVセッション維持タイムアウト時間
     * 
     * @param ippltvTimeout : iPPLTVセッション維持タイムアウト時間
     */
    public void setIppltvContentUnuseTimeout(int ippltvTimeout) {
        
        if ((ippltvTimeout < 0) || (600 < ippltvTimeout)) {
            throw new IllegalArgumentException("invalid argument");
        }
        
        // Stored as decimal text, so 120 becomes "120".
        String contentUnuseTimeout = String.valueOf(ippltvTimeout);
        
        m_didl.setValue("vli:ippltvContentUnuseTimeout", contentUnuseTimeout, 0, DIDLLite.NameSpace_t.NS_XMLNS);
    }
    
    /**
     * 
     * 予約対象のチャンネルIDを設定
     * 
     * @param channelId : 予約対象のチャンネルIDを設定
     */
    public void setScheduledChannelId(String channelId) {
        if (channelId == null) {
            throw new IllegalArgumentException();
        }
        try {
            // Same pattern as setGgChannelId, but for the scheduledChannelID element and its type
            // attribute.
            m_didl.setValue("scheduledChannelID", channelId, 0, DIDLLite.NameSpace_t.NS_XMLNS);
            m_didl.setValue("scheduledChannelID@type", "GG_SI", 0, DIDLLite.NameSpace_t.NS_XMLNS);
        } catch (DOMException e) {
            throw new IllegalArgumentException("argument is invalid", e);
        }
    }

    /*
     * クラスをパーセルに保存
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
