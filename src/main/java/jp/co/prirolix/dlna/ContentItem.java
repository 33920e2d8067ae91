/*
 * Holds the item metadata shared by item subclasses: a reference id, short and long descriptions,
 * publisher strings and AlbumArt entries, each kept in a field and, when m_didl exists, in the
 * document. Single values are read from the document by parseDidlLiteInContentItem, and list
 * values by setStringList or by walking upnp:albumArtURI elements. setValue routes names through
 * confirmItemMethod and confirmAlbumArtMethod before falling back to ContentObject, and subclasses
 * such as ContentImageItem place their own routing in front of this one. AlbumArt entries are tied
 * to a document and an index, so setMetadata and the Parcel constructor re-bind them to the
 * current document.
 */
package jp.co.prirolix.dlna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.util.Logger;

import org.w3c.dom.Element;

/**
 * DIDL-Liteのitemを管理するクラス
 */
public class ContentItem extends ContentObject {
    
    /** デバッグ用TAG */
    private static final String TAG = "ContentItem";
    
    /** 参照するobjectのID */
    private String m_refId;
    
    /** objectに関連する一般的な記述(private) */
    private String m_description;
    
    /** objectに関連する詳しい記述(private) */
    private String m_longDescription;
    
    /** objectに関連づいたAlbumArt */
    protected List<AlbumArt> m_albumArtList;
    
    /** objectの出版者の情報 */
    private List<String> m_publisherList;
    
    /**
     * The cast needs ContentObjectFactory to return a ContentItem or a subclass such as
     * ContentImageItem; otherwise ClassCastException is thrown.
     */
    public static final Parcelable.Creator<ContentItem> CREATOR
            = new Parcelable.Creator<ContentItem>() {
        
        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public ContentItem createFromParcel(Parcel source) {
            return (ContentItem) ContentObjectFactory.createFromParcel(source);
        }

        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };
    
    /**
     * インスタンス生成の必ず行う宣言<br>
     * DIDL-Liteの初期化(DIDL-Liteありで)
     */
    public ContentItem() {
        super();
        Logger.debug(TAG, "ContentItem() : start");
        m_albumArtList = new ArrayList<AlbumArt>();
        m_publisherList = new ArrayList<String>();
        // Single values start null and both lists start empty, so the getters return null or empty
        // lists until something is set.
        m_refId = null;
        m_description = null;
        m_longDescription = null;
        m_didl = new DIDLLite(2);
        Logger.debug(TAG, "ContentItem() : end");
    }
    
    /**
     * フリーコンストラクタ
     * @param isFree trueのときDIDL-Liteを生成しない
     */
    ContentItem(boolean isFree) {
        // The lists are created even when no document is, so setters on a free instance still keep
        // the fields current.
        super(isFree);
        Logger.debug(TAG, "ContentItem() : start");
        m_albumArtList = new ArrayList<AlbumArt>();
        m_publisherList = new ArrayList<String>();
        m_refId = null;
        m_description = null;
        m_longDescription = null;
        if (!isFree) {
            m_didl = new DIDLLite(2);
        }
        Logger.debug(TAG, "ContentItem() : end");
    }
    
    /**
     * コンストラクタ<br>
     * DIDL-Liteの初期化
     * 
     * @param id メディアサーバー上のオブジェクトのユニークなID
     * @param parentId 親オブジェクトのID
     */
    public ContentItem(String id, String parentId) {
        super(id, parentId);
        Logger.debug(TAG, "ContentItem(String, String) : start");
        try {
            // If any upnp:publisher lookup throws, the values read so far are dropped and the list
            // starts empty.
            m_publisherList = setStringList("upnp:publisher");
        } catch (RuntimeException e) {
            m_publisherList = new ArrayList<String>();
        }
        // parseDidlLiteInContentItem guards each lookup itself, but the albumArt loop below does
        // not, so m_didl must be non-null after super(id, parentId).
        parseDidlLiteInContentItem();
        m_albumArtList = new ArrayList<AlbumArt>();
        // Stops at the first index for which getElement returns null, giving each AlbumArt the
        // same document and its element index.
        for (int i = 0; m_didl.getElement("upnp:albumArtURI", i) != null; i++) {
            AlbumArt obj = new AlbumArt(m_didl, i);
            m_albumArtList.add(obj);
        }
        Logger.debug(TAG, "ContentItem(String, String) : end");
    }
    
    /**
     * nameに対するリソースからの登録について
     */
    private boolean confirmItemMethod(String name, String value, int index) {
        // Returns true once a name it owns has been applied and false to pass it up; for example
        // "dc:title" starts with dc: but is not dc:description, so it returns false and goes on to
        // super.setValue.
        boolean ret = true;
        
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("argument is invalid");
        } else if (name.startsWith("@")) {
            if (name.equals("@refID")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setRefId(value);
            } else {
                ret = false;
            }
        } else if (name.startsWith("upnp:")) {
            // startsWith rather than equals lets the upnp:albumArtURI@dlna:profileID attribute
            // reach the AlbumArt handler as well.
            if (name.startsWith("upnp:albumArtURI")) {
                ret = confirmAlbumArtMethod(name, value, index);
            } else if (name.equals("upnp:longDescription")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setLongDescription(value);
            } else if (name.equals("upnp:publisher")) {
                // An index without an entry appends, so index 3 on an empty list adds at position
                // 0; an existing index is replaced in the document and the list together.
                if (getPublisher(index) == null) {
                    addPublisher(value);
                } else {
                    // The inherited five-argument setValue writes the document directly, so this
                    // does not re-enter the three-argument override.
                    setValue(m_didl, "upnp:publisher", value, index, DIDLLite.NameSpace_t.NS_UPNP);
                    m_publisherList.remove(index);
                    m_publisherList.add(index, value);
                }
            } else {
                ret = false;
            }
        } else if (name.startsWith("dc:")) {
            if (name.equals("dc:description")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setDescription(value);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Listの管理にContentObjectを使うので
     * nameに対するリソースからの登録について
     */
    private boolean confirmAlbumArtMethod(String name, String value, int index) {
        boolean  ret = true;
        // A missing index means a new AlbumArt is appended at the end of the list, not placed at
        // the given index.
        AlbumArt obj = getAlbumArt(index);
        boolean  isExist = (obj != null) ? true : false;
        
        if (name.equals("upnp:albumArtURI")) {
            Uri uri = Uri.parse(value);
            if (isExist) {
                obj.setUri(uri);
            } else {
                obj = new AlbumArt();
                obj.setUri(uri);
                addAlbumArt(obj);
            }
        } else {
            // The profileID attribute needs an existing upnp:albumArtURI entry at that index; set
            // the URI first.
            if (!isExist) {
                throw new IllegalArgumentException("elemnet is not exist");
            }
            if (name.equals("upnp:albumArtURI@dlna:profileID")) {
                obj.setProfileID(value);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * DIDLLiteの必須parser
     */
    private void parseDidlLiteInContentItem() {
        // Each value is guarded on its own so one failed lookup does not clear the others; each
        // failure gives null.
        try {
            m_refId = m_didl.getValue("@refID", 0);
        } catch (RuntimeException e) {
            m_refId = null;
        }
        try {
            m_description = m_didl.getValue("dc:description", 0);
        } catch (RuntimeException e) {
            m_description = null;
        }
        try {
            m_longDescription = m_didl.getValue("upnp:longDescription", 0);
        } catch (RuntimeException e) {
            m_longDescription = null;
        }
    }
    
    /**
     * AlbumArtの登録<br>
     * containerではないitem専用
     * 
     * @param albumArt 登録するAlbumArt
     */
    public void addAlbumArt(AlbumArt albumArt) {
        if (albumArt == null) {
            throw new IllegalArgumentException("obj is null");
        }
        
        if (m_didl != null) {
            // The element comes from the AlbumArt's own document at its own index and is merged
            // into this object's document.
            Element element = 
                albumArt.getDIDLLite().getElement("upnp:albumArtURI",
                                                      albumArt.getIndex());
            // A null result is rejected before addElement; if addElement fails, the namespace
            // changes recorded here are undone with removeNameSpace and the error is rethrown
            // wrapped.
            boolean[] nameSpace = this.compareAttrNameSpace(element);
            if (nameSpace == null) {
                throw new IllegalArgumentException();
            }
            try {
                m_didl.addElement(element);
            } catch (RuntimeException e) {
                this.removeNameSpace(nameSpace);
                throw new RuntimeException(e);
            }
            // Uses the list size before the add below, which is the new entry's position; with
            // three entries it becomes index 3. Reordering these steps would bind it off by one.
            albumArt.setDIDLLite(this.m_didl, m_albumArtList.size());
        }
        
        // With no document, only the list is updated.
        m_albumArtList.add(albumArt);
    }
    
    /**
     * Publisherの登録
     * 
     * @param publisher publisherの情報(null不可)
     */
    public void addPublisher(String publisher) {
        if (publisher == null) {
            throw new IllegalArgumentException();
        }
        
        if (m_didl != null) {
            // Passes index -1, whereas the replace path in confirmItemMethod passes the existing
            // position.
            setValue(m_didl, "upnp:publisher", publisher, -1, DIDLLite.NameSpace_t.NS_UPNP);
        }
        
        m_publisherList.add(publisher);
    }

    /** 
     * Contentsの特殊なオブジェクトを記述するのに使用(未使用) 
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * メモリの管理にContentObjectを使うので
     * indexで指定したAlbumArtを取得する
     * 
     * @param index エントリー番号
     * @return AlbumArt
     */
    public AlbumArt getAlbumArt(int index) {
        // Both bounds are checked, so any out-of-range index returns null rather than throwing.
        return (m_albumArtList.size() > index) && (index >= 0)
                ? m_albumArtList.get(index) : null;
    }
    
    /**
     * メモリの管理にContentObjectを使うので
     * indexで指定したAlbumArtのUriを取得する
     * 
     * @param index エントリー番号
     * @return AlbumArtのUri
     */
    public Uri getAlbumArtUri(int index) {
        return (m_albumArtList.size() > index) && (index >= 0)
                ? m_albumArtList.get(index).getUri() : null;
    }
    
    /**
     * メモリの管理にContentObjectを使うので
     * indexで指定したAlbumArtのProfileIDを取得する
     * 
     * @param index エントリー番号
     * @return AlbumArtのProfileID
     */
    public String getAlbumArtUriProfileId(int index) {
        return (m_albumArtList.size() > index) && (index >= 0)
                ? m_albumArtList.get(index).getProfileID() : null;
    }
    
    /**
     * ContentItemの全てのAlbumArtが登録されている領域を返す
     * @return AlbumArtのリスト
     */
    public List<AlbumArt> getAllAlbumArt() {
        // Returns the live list; changes made through it bypass the document and the index
        // binding.
        return m_albumArtList;
    }
    
    /**
     * ContentItemの全てのPublisherが登録されている領域を返す
     * @return Publisherのリスト
     */
    public List<String> getAllPublisher() {
        return m_publisherList;
    }
    
    /**
     * m_descriptionの取得
     * @return 内容
     */
    public String getDescription() {
        return m_description;
    }
    
    /**
     * m_longDescriptionの取得
     * @return 内容
     */
    public String getLongDescription() {
        return m_longDescription;
    }
    
    /**
     * メモリの管理にStringを使うので
     * indexで指定したStringのListを
     * 登録順に返す
     * 
     * @param list List<String>オブジェクト
     * @param index 要取得entry
     * @return nullは無い値を表す
     */
    protected String getNthString(List<String> list, int index) {
        if (list == null) {
            throw new IllegalArgumentException("list is null");
        }
        // An out-of-range index gives null, while a null list is treated as a caller error and
        // throws.
        return ((0 <= index) && (index < list.size()))
                ? list.get(index) : null;
    }
    
    /**
     * メモリの管理にUriを使うので
     * indexで指定したUriのListを
     * 登録順に返す
     * 
     * @param list List<Uri>オブジェクト
     * @param index 要取得entry
     * @return nullは無い値を表す
     */
    protected Uri getNthUri(List<Uri> list, int index) {
        if (list == null) {
            throw new IllegalArgumentException("list is null");
        }
        // Same bounds rule as getNthString: out of range gives null, a null list throws.
        return ((0 <= index) && (index < list.size()))
                ? list.get(index) : null;
    }
    
    /**
     * メモリの管理にStringを使うので
     * indexで指定したPublisher(String)を
     * 登録順に返す
     * 
     * @param index Publisherの値
     * @return nullは無い値を表す
     */
    public String getPublisher(int index) {
        return getNthString(m_publisherList, index);
    }
    
    /**
     * m_refIdの取得
     * @return 参照するContentObjectのID
     */
    public String getRefId() {
        return m_refId;
    }
    
    /**
     * 自身のコンテンツのクラスを表す<br>
     * 派生クラスでoverrideされることを想定
     * @return クラスのタイプ
     */
    @Override
    public int getUpnpClassTypes() {
        Logger.debug(TAG, "getUpnpClassTypes()");
        return 2;
    }

    /**
     * item要素か分かるように
     * @return true
     */
    @Override
    public boolean isItem() {
        return true;
    }
    
    /**
     * m_descriptionの登録
     * @param description 内容
     */
    public void setDescription(String description) {
        if (m_didl != null) {
            setValue(m_didl, "dc:description", description, 0, DIDLLite.NameSpace_t.NS_UPNP);
        }
        m_description = description;
    }
    
    /**
     * m_longDescriptionの登録
     * 
     * @param longDescription 内容
     */
    public void setLongDescription(String longDescription) {
        if (m_didl != null) {
            setValue(m_didl, "upnp:longDescription", longDescription, 0, DIDLLite.NameSpace_t.NS_UPNP);
        }
        m_longDescription = longDescription;
    }
    
    /**
     * Metadataの設定<br>
     * AlbumArtを新しいDIDL-Liteに結び付け直す
     * 
     * @param didlName DIDL-Liteの情報
     */
    @Override
    void setMetadata(String didlName) {
        // super.setMetadata may replace m_didl, so each AlbumArt is re-bound to it with its list
        // position as index.
        super.setMetadata(didlName);
        if (m_albumArtList != null) {
            for (int i = 0; i < m_albumArtList.size(); i++) {
                m_albumArtList.get(i).setDIDLLite(m_didl, i);
            }
        }
    }
    
    /**
     * 参照するContentObjectのIDを登録するために使う
     * 
     * @param refId 参照するContentObjectのID
     */
    public void setRefId(String refId) {
        if (m_didl != null) {
            setValue(m_didl, "@refID", refId, 0, DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_refId = refId;
    }

    /*
     * (非 Javadoc)
     * @see 
     * jp.co.prirolix.dlna.ContentObject#setValue(java.lang.String, java.lang.String, int)
     */
    @Override
    public void setValue(String name, String value, int index) {
        // A null value is refused before routing, so the owned setters never receive null through
        // this path.
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        // Subclasses reach this through super.setValue after their own routing, so a name passes
        // through ContentImageItem, then this class, then ContentObject.
        if (!confirmItemMethod(name, value, index)) {
            super.setValue(name, value, index);
        }
    }
    
    /**
     * DIDL-LiteからtagNameの値を全て読み出し
     * 登録順のListで返す
     * 
     * @param tagName 取得するタグ名
     */
    protected List<String> setStringList(String tagName) {
        List<String> list = new ArrayList<String>();
        // Reads indexes 0, 1, 2 and so on until getValue returns null, so values after the first
        // missing index are not read; an exception from getValue reaches the caller.
        for (int i = 0; ; i++) {
            String str = m_didl.getValue(tagName, i);
            if (str == null) {
                break;
            } else {
                list.add(str);
            }
        }
        return list;
    }

    /**
     * Parcelableの実装
     * @param dest Objectを書き込むParcel
     * @param flags 挙動を制御する便利なフラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Album arts and then publishers follow the superclass data; the Parcel constructor reads
        // them in this order, and subclasses append their own data after it.
        dest.writeTypedList(m_albumArtList);
        dest.writeStringList(m_publisherList);
    }
    
    /**
     * Parcelableの作成
     * @param source readするParcel
     */
    protected ContentItem(Parcel source) {
        super(source);
        Logger.debug(TAG, "ContentItem(Parcel) : start");
        // createTypedArrayList and createStringArrayList return null when a null list was written;
        // the album-art loop below checks for that.
        m_albumArtList = source.createTypedArrayList(AlbumArt.CREATOR);
        m_publisherList = source.createStringArrayList();
        try {
            // refId and the descriptions are not parcelled; they are re-read from m_didl and stay
            // null if that fails.
            parseDidlLiteInContentItem();
        } catch (Exception e) {
        }
        if (m_albumArtList != null) {
            for (int i = 0; i < m_albumArtList.size(); i++) {
                // Restored AlbumArt entries are bound to the restored document by list position,
                // as setMetadata does.
                m_albumArtList.get(i).setDIDLLite(m_didl, i);
            }
        }
        Logger.debug(TAG, "ContentItem(Parcel) : end");
    }
}
