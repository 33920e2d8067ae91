package jp.co.prirolix.dlna;

import android.os.Parcel;

import java.io.IOException;

/**
 * 
 * SRSオブジェクトの基底クラス。
 *
 */
public abstract class SrsObject {

    DIDLLite m_didl;        // DIDL-Liteに定義されたmetaデータ
    
    /**
     * 
     * SRSオブジェクトのコンストラクタ
     * 
     */
    protected SrsObject() {
    }
    
    /**
     * 
     * SRSオブジェクトのパーセル用コンストラクター
     * 
     * @param source パーセルからインスタンスを作り出す
     */
    protected SrsObject(Parcel source) {
        // This reads back the single DIDLLite written by writeToParcel. Subclasses add nothing
        // else to the parcel.
        m_didl = source.readParcelable(DIDLLite.class.getClassLoader());
    }
    
    /**
     * 
     * SRSオブジェクトのコンストラクター
     * 
     * @param xml 　SRSオブジェクトに保存するデータ
     * @throws DataFormatException
     */
    public SrsObject(String xml) throws DataFormatException {
        // A null string is rejected with IllegalArgumentException rather than a parse error.
        if (xml == null) {
            throw new IllegalArgumentException();
        }

        try {
            m_didl = new DIDLLite(xml);
        } catch (DataFormatException e) {
            // A parse failure is rethrown as a new DataFormatException without the original cause.
            throw new DataFormatException();
        }
    }
    
    /**
     * SRSオブジェクトから必要な情報だけを抜き取る
     * 
     * @param name 　抜き取りたい対象の文字列を指定する
     * @param index XMLの階層を指定
     * @return getValueで得られるxmlデータ情報
     */
    public String getValue(String name, int index) {
        
        if (name == null) {
            throw new IllegalArgumentException();
        }
        
        String xmlData = null;
        
        try {
            // A failed lookup gives null, the same result as a missing value.
            xmlData = m_didl.getValue(name, index);
        } catch (RuntimeException e) {
        }
       
        return xmlData;
    }

    /**
     * SRSオブジェクトをXMLの文字列として戻す
     * 
     * @return SRSオブジェクトをXMLの文字列データ
     */
    @Override
    public String toString() {
        return m_didl.getMetaData();
    }

    /**
     * SRSオブジェクトをパーセルに保存する
     * 
     * @param dest
     * @param flags
     */
    protected void writeToParcel(Parcel dest, int flags) {
        // This is the only data written, so the read in the parcel constructor must stay in step
        // with it.
        dest.writeParcelable(m_didl, flags);
    }
}
