/*
 * Adds image metadata on top of ContentItem: a list of dc:rights strings, a upnp:rating string and
 * a dc:date held as a Calendar and converted through DcDate. Each setter writes the DIDL-Lite
 * document first, when one exists, and then the field. setValue claims these three names and
 * passes anything else up to ContentItem. Rating and date are read from the document both when the
 * object is built from an id and when it is restored from a Parcel, while rights are parcelled as
 * a string list.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.prirolix.util.Logger;

/**
 * DIDL-Liteのitemのimageを管理するクラス
 */
public class ContentImageItem extends ContentItem {
    
    /** デバッグ用TAG */
    private static final String TAG = "ContentImageItem";
    
    /** 著作権 */
    private List<String> m_rightsList;
    
    /** 年齢制限 */
    private String m_rating;
    
    /** 内容に関連する日付 */
    private Calendar m_date;
    
    public static final Parcelable.Creator<ContentImageItem> CREATOR
            = new Parcelable.Creator<ContentImageItem>() {
        
        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public ContentImageItem createFromParcel(Parcel source) {
            // As in the other Creators, unparceling is left to ContentObjectFactory, and the cast
            // fails if it yields another type.
            return (ContentImageItem) ContentObjectFactory.createFromParcel(source);
        }

        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public ContentImageItem[] newArray(int size) {
            return new ContentImageItem[size];
        }
    };
    
    /** インスタンス生成の必ず行う宣言 */
    public ContentImageItem() {
        super();
        Logger.debug(TAG, "ContentImageItem() : start");
        m_rightsList = new ArrayList<String>();
        m_rating = null;
        m_date = null;
        Logger.debug(TAG, "ContentImageItem() : end");
    }
    
    /**
     * フリーコンストラクタ
     * @param isFree trueのときDIDL-Liteを生成しない
     */
    ContentImageItem(boolean isFree) {
        // No document is created here; whether one exists depends on ContentItem's free
        // constructor.
        super(isFree);
        Logger.debug(TAG, "ContentImageItem() : start");
        m_rightsList = new ArrayList<String>();
        m_rating = null;
        m_date = null;
        Logger.debug(TAG, "ContentImageItem() : end");
    }
    
    /**
     * コンストラクタ
     * 
     * @param id メディアサーバー上のオブジェクトのユニークなID
     * @param parentId 親オブジェクトのID
     */
    public ContentImageItem(String id, String parentId) {
        super(id, parentId);
        Logger.debug(TAG, "ContentImageItem(String, String) : start");
        try {
            // If reading any dc:rights value throws, the values already read are dropped and the
            // list starts empty.
            m_rightsList = setStringList("dc:rights");
        } catch (RuntimeException e) {
            m_rightsList = new ArrayList<String>();
        }
        parseDidlLiteInContentImageItem();
        Logger.debug(TAG, "ContentImageItem(String, String) : end");
    }
    
    /**
     * nameに対するリソースからの登録について
     */
    private boolean confirmImageItemMethod(String name, String value, int index) {
        // Claims upnp:rating, dc:rights and dc:date and returns false for anything else, so
        // upnp:publisher, for example, passes on to ContentItem.setValue.
        boolean ret = true;
        
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("argument is invalid");
        } else if (name.startsWith("upnp:")) {
            if (name.equals("upnp:rating")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setRating(value);
            } else {
                ret = false;
            }
        } else if (name.startsWith("dc:")) {
            if (name.equals("dc:rights")) {
                // An index with no entry appends instead of failing, so index 7 on a one-entry
                // list adds at position 1; an existing index is replaced in both the document and
                // the list.
                if (getRights(index) == null) {
                    addRights(value);
                } else {
                    // This is the inherited five-argument setValue, which writes the document
                    // directly, not this class's three-argument override.
                    setValue(m_didl, "dc:rights", value, index, DIDLLite.NameSpace_t.NS_DC);
                    m_rightsList.remove(index);
                    m_rightsList.add(index, value);
                }
            } else if (name.equals("dc:date")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setDate(value);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * DIDLLiteの必須parser
     */
    private void parseDidlLiteInContentImageItem() {
        try {
            // Each lookup is guarded on its own, so a bad date does not clear a valid rating; any
            // RuntimeException leaves that field null.
            m_rating = m_didl.getValue("upnp:rating", 0);
        } catch (RuntimeException e) {
            m_rating = null;
        }
        try {
            m_date = new DcDate(m_didl.getValue("dc:date", 0)).getDate();
        } catch (RuntimeException e) {
            m_date = null;
        }
    }
    
    /**
     * Rightsの登録
     * 
     * @param rights rightsの情報(null不可)
     */
    public void addRights(String rights) {
        if (rights == null) {
            throw new IllegalArgumentException();
        }
        
        if (m_didl != null) {
            // Passes index -1, whereas the replace path in confirmImageItemMethod passes the
            // existing position.
            setValue(m_didl, "dc:rights", rights, -1, DIDLLite.NameSpace_t.NS_DC);
        }
        
        m_rightsList.add(rights);
    }
    
    /** 
     * Contentsの特殊なオブジェクトを記述するのに使用(未使用) 
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Rightsの全てを返す
     * @return Rightsの全て
     */
    public List<String> getAllRights() {
        // Returns the live list; changes made through it do not reach the document.
        return m_rightsList;
    }
    
    /**
     * 内容に関連する日付を返す
     * @return コンテンツに関連する日付
     */
    public Calendar getDate() {
        return m_date;
    }
    
    /**
     * コンテンツに関連する日付(文字列)を返す
     * @return コンテンツに関連する日付(文字列)
     */
    public String getDateStr() {
        String ret;
        if (m_date == null) {
            ret = null;
        } else {
            // A formatting failure is reported as IllegalArgumentException instead of returning
            // null.
            ret = new DcDate(m_date).getDateStr();
            if (ret == null) {
                throw new IllegalArgumentException("invalid String");
            }
        }
        return ret;
    }
    
    /**
     * Ratingを取得する
     * @return ratingの文字列
     */
    public String getRating() {
        return m_rating;
    }
    
    /**
     * メモリの管理にStringを使うので
     * indexで指定したRights(String)を
     * 登録順に返す
     * 
     * @param index Rightsの値
     * @return nullは無い値を表す
     */
    public String getRights(int index) {
        return getNthString(m_rightsList, index);
    }
    
    /**
     * 自身のコンテンツのクラスを表す<br>
     * 派生クラスでoverrideされることを想定
     * @return クラスのタイプ
     */
    @Override
    public int getUpnpClassTypes() {
        Logger.debug(TAG, "getUpnpClassTypes()");
        return 5;
    }
    
    /**
     * #dateにおける日付を修正する
     * @param date 日付(文字列)
     */
    public void setDate(String date) {
        if (date == null) {
            throw new IllegalArgumentException("date is null");
        }
        // The string is parsed before anything is written, so an unparsable date leaves both the
        // document and m_date unchanged; the document gets the caller's string as given, not a
        // reformatted one.
        Calendar date2 = new DcDate(date).getDate();
        if (date2 == null) {
            throw new IllegalArgumentException("date is invalid");
        }
        if (m_didl != null) {
            setValue(m_didl, "dc:date", date, 0, DIDLLite.NameSpace_t.NS_DC);
        }
        
        m_date = date2;
    }

    /**
     * コンテンツに関連する日付の設定をする
     * @param date コンテンツに関連する日付
     */
    public void setDate(Calendar date) {
        if (date == null) {
            throw new IllegalArgumentException("date is null");
        }
        // The Calendar is only formatted and checked when a document exists; an instance without
        // one stores any Calendar as given.
        if (m_didl != null) {
            String temp = new DcDate(date).getDateStr();
            if (temp == null) {
                throw new IllegalArgumentException("date is invalid");
            }
            setValue(m_didl, "dc:date", temp, 0, DIDLLite.NameSpace_t.NS_DC);
        }
        m_date = date;
    }

    /**
     * 年齢制限
     * @param m_rating 年齢制限
     */
    public void setRating(String m_rating) {
        // A direct call may pass null; the setValue route has already rejected a null value before
        // reaching here.
        if (m_didl != null) {
            setValue(m_didl, "upnp:rating", m_rating, 0, DIDLLite.NameSpace_t.NS_UPNP);
        }
        this.m_rating = m_rating;
    }
    
    /*
     * (非 Javadoc)
     * @see 
     * jp.co.prirolix.dlna.ContentObject#setValue(java.lang.String, java.lang.String, int)
     */
    @Override
    public void setValue(String name, String value, int index) {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        if (!confirmImageItemMethod(name, value, index)) {
            super.setValue(name, value, index);
        }
    }

    /**
     * Parcelableの実装
     * @param dest Objectを書き込むParcel
     * @param flags 挙動を制御する便利なフラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        
        // Only the rights list is written after ContentItem's data; rating and date are not
        // written and are re-read from m_didl by the Parcel constructor.
        dest.writeStringList(m_rightsList);
    }
    
    /**
     * Parcelableの作成
     * @param source readするParcel
     */
    protected ContentImageItem(Parcel source) {
        super(source);
        Logger.debug(TAG, "ContentImageItem(Parcel) : start");
        // Read in the order writeToParcel wrote it, after ContentItem's album arts and publishers.
        m_rightsList = source.createStringArrayList();
        try {
            // A failure here leaves rating and date null instead of aborting the restore.
            parseDidlLiteInContentImageItem();
        } catch (Exception e) {
        }
        Logger.debug(TAG, "ContentImageItem(Parcel) : end");
    }
}
