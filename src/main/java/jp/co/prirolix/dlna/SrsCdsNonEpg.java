/*
 * Builds and carries a schedule-recording request for a CDS object as SRS XML held in a DIDLLite
 * document inherited from SrsObject. The ID-and-timeout constructor starts from a fixed default
 * document (quality MS, start NOW, duration P08:00:00, unuse timeout 30) and then overwrites the
 * object ID and timeout through the setters, so m_didl must exist before any setter runs.
 * Instances can also wrap caller XML, and they cross process boundaries as Parcelables by writing
 * and reading only that document.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.DOMException;

/**
 * 
 * Alpha SRS CdsNonEs_rec_obj オブジェクト用クラス
 * 
 */
public class SrsCdsNonEpg extends SrsObject implements Parcelable {
    
    /**
     * Alpha SrsCdsNonEs_rec_obj オブジェクトのdefaultメタデータ
     */
    private static final String SRS_CDSNONEPG_DEFAULT_XML = 
            "<srs xmlns=\"urn:schemas-upnp-org:av:srs\" xmlns:vli=\"urn:schemas-panasonic-com:vli\">" +
              "<item id=\"\">" +
                "<title></title>" +
                "<class>OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG</class>" +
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
    public static final Parcelable.Creator<SrsCdsNonEpg> CREATOR = new Parcelable.Creator<SrsCdsNonEpg>() {

        /*
         * Parcelから単一のインスタンス<T>を作成
         * @param source : パーセルからクラスのオブジェクトを取り出す
         */
        @Override
        public SrsCdsNonEpg createFromParcel(Parcel source) {
            // Reads the DIDLLite back through SrsObject's parcel constructor, in the same form
            // that writeToParcel writes it.
            return new SrsCdsNonEpg(source);
        }

        /*
         * 指定した型<T>の配列を作成
         */
        @Override
        public SrsCdsNonEpg[] newArray(int size) {
            return new SrsCdsNonEpg[size];
        }
    };

    /**
     * 
     * SrsCdsNonEpgオブジェクトのパーセル用コンストラクタ
     * 
     * @param source : パーセルからクラスのオブジェクトを取り出す。
     */
    protected SrsCdsNonEpg(Parcel source) {
        super(source);
    }
    
    /**
     * 
     * SrsCdsNonEpgオブジェクトのコンストラクタ
     * @param xml srs定義のxmlデータを渡す。
     * @throws DataFormatException
     * 
     */
    public SrsCdsNonEpg(String xml) throws DataFormatException {
        super(xml);
    }
    
    /**
     * 
     * SrsCdsNonEpgオブジェクトのコンストラクタ
     * 
     * @param objectID          : 予約対象のホームサーバのコンテンツディレクトリオブジェクトID
     * @param ippltvTimeout     : iPPLTVセッション維持タイムアウト時間
     */
    public SrsCdsNonEpg(String objectID, int ippltvTimeout) {
        
        // A null ID is rejected before the document is built, so no partly filled object is
        // created.
        if (objectID == null) {
            throw new IllegalArgumentException();
        }
        
        // Accepts 0 through 600 inclusive, so 600 passes while 601 or -1 throws. The setter
        // repeats this check, but checking here fails before any parsing work.
        if ((ippltvTimeout < 0) || (600 < ippltvTimeout)) {
            throw new IllegalArgumentException("invalid argument");
        }
        
        // This constructor runs the no-argument SrsObject constructor, so m_didl is assigned here
        // instead; the setters below dereference it, so this step must come first.
        try {
            // 固定のデフォルトXMLなのでDataFormatExceptionは発生しない
            m_didl = new DIDLLite(SRS_CDSNONEPG_DEFAULT_XML);
        } catch (DataFormatException e) {
        }
        
        // Overwrites values in the default document in place; its empty item id and title are left
        // as they are.
        setScheduledCDSObjectId(objectID);
        setIppltvContentUnuseTimeout(ippltvTimeout);
    }

    /*
     * dump()の返す情報の表し方を変えるようなインターフェイスを持っている場合には0以外を設定する
     */
    @Override
    public int describeContents() {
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
        
        // The quality string is written as given, for example SrsConstants.REC_QUALITY_MHD
        // replacing the default MS; no check against known modes is made.
        try {
            m_didl.setValue("desiredRecordQuality", quality, 0, DIDLLite.NameSpace_t.NS_XMLNS);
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
        
        // The int is stored as decimal text, so 45 becomes "45".
        String contentUnuseTimeout = String.valueOf(ippltvTimeout);
        
        m_didl.setValue("vli:ippltvContentUnuseTimeout", contentUnuseTimeout, 0, DIDLLite.NameSpace_t.NS_XMLNS);
    }
    
    /**
     * 
     * 予約対象のホームサーバのコンテンツディレクトリオブジェクトID
     * 
     * @param objectId :予約対象のobjectIdを設定
     */
    public void setScheduledCDSObjectId(String objectId) {
        if (objectId == null) {
            throw new IllegalArgumentException();
        }
        try {
            m_didl.setValue("scheduledCDSObjectID", objectId, 0, DIDLLite.NameSpace_t.NS_XMLNS);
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
