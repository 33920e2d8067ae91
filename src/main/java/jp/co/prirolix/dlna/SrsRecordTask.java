/*
 * Wraps SRS XML describing a server-side recording task in the DIDLLite document held by
 * SrsObject, adding only Parcelable support. It offers no setters, so instances are read through
 * getValue and toString after being built from XML or restored from a Parcel.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * サーバー側の録画実行タスクを表すSRSオブジェクトです。録画対象の録画予約が開始されると、サーバー側にこのオブジェクトが作成されます。
 * </p>
 */
public class SrsRecordTask extends SrsObject implements Parcelable {
    /**
     * Parcel から単一のインスタンスを作成する
     */
    public static final Parcelable.Creator<SrsRecordTask> CREATOR = new Parcelable.Creator<SrsRecordTask>() {
        @Override
        public SrsRecordTask createFromParcel(Parcel source) {
            // Delegates to the parcel constructor, which reads the document written by
            // writeToParcel.
            return new SrsRecordTask(source);
        }
        
        @Override
        public SrsRecordTask[] newArray(int size) {
            return new SrsRecordTask[size];
        }
    };
    
    /**
     * source データから新しいSrsRecordTaskオブジェクトを作成します
     * 
     * @param source 復元に使用されるParcel
     */
    protected SrsRecordTask(Parcel source) {
        super(source);
    }
    
    /**
     * SrsRecordTaskオブジェクトのコンストラクタ
     * 
     * @param xml srs定義のxmlデータを渡す
     * @throws DataFormatException
     */
    public SrsRecordTask(String xml) throws DataFormatException {
        super(xml);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
