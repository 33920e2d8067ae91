/*
 * Holds the container part of a DIDL-Lite object: a child count, a searchable flag and a list of
 * CreateClass entries. Each value is kept in a Java field and, when m_didl exists, also in the
 * DIDL-Lite document inherited from ContentObject. Instances are built empty (with or without a
 * document), read from an existing document by id and parent id, or restored from a Parcel. Writes
 * come through the typed setters or through setValue(name, value, index), which handles the
 * container names here and passes every other name to the superclass.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.util.Logger;

import org.w3c.dom.Element;

/**
 * DIDL-Liteのcontainerを管理するクラス
 */
public class ContentContainer extends ContentObject {
    
    /** デバッグ用TAG */
    private static final String TAG = "ContentContainer";
    
    /** 子objectの数(非負整数(>=0)) */
    private int m_childCount;
    
    /** 検索対象objectか否か(true/false) */
    private boolean m_searchable;
    
    /** createableなクラス */
    private List<CreateClass> m_createClassList;
    
    /**
     * Unparceling is left to ContentObjectFactory and the result is cast, so a parcel that yields
     * another object type fails here with ClassCastException.
     */
    public static final Parcelable.Creator<ContentContainer> CREATOR
            = new Parcelable.Creator<ContentContainer>() {
        
        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public ContentContainer createFromParcel(Parcel source) {
            return (ContentContainer) ContentObjectFactory.createFromParcel(source);
        }

        /*
         * (非 Javadoc)
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public ContentContainer[] newArray(int size) {
            return new ContentContainer[size];
        }
    };
    
    /**
     * コンストラクタ<br>
     * DIDL-Liteの初期化(DIDL-Liteありで)
     */
    public ContentContainer() {
        super();
        Logger.debug(TAG, "ContentContainer() : start");
        // -1 marks a count that was never set; setChildCount rejects negative numbers, so -1 only
        // enters through construction or parsing, and getChildCount can return it.
        m_childCount = -1;
        m_searchable = false;
        m_createClassList = new ArrayList<CreateClass>();
        m_didl = new DIDLLite(1);
        Logger.debug(TAG, "ContentContainer() : end");
    }
    
    /**
     * フリーコンストラクタ
     * @param isFree trueのときDIDL-Liteを生成しない
     */
    ContentContainer(boolean isFree) {
        // When isFree is true no document is created here; if m_didl is then null, every setter
        // below updates only the Java fields.
        super(isFree);
        Logger.debug(TAG, "ContentContainer() : start");
        m_childCount = -1;
        m_searchable = false;
        m_createClassList = new ArrayList<CreateClass>();
        if (!isFree) {
            m_didl = new DIDLLite(1);
        }
        Logger.debug(TAG, "ContentContainer() : end");
    }
    
    /**
     * コンストラクタ<br>
     * DIDL-Liteの初期化
     * 
     * @param id メディアサーバー上のオブジェクトのユニークなID
     * @param parentId 親オブジェクトのID
     */
    public ContentContainer(String id, String parentId) {
        super(id, parentId);
        Logger.debug(TAG, "ContentContainer(String, String) : start");
        m_createClassList = new ArrayList<CreateClass>();
        // Walks upnp:createClass elements from index 0 until getElement returns null, wrapping
        // each in a CreateClass bound to the same document at that position; m_didl must be
        // non-null after super(id, parentId) or this loop throws NullPointerException.
        for (int i = 0; m_didl.getElement("upnp:createClass", i) != null; i++) {
            m_createClassList.add(new CreateClass(m_didl, i));
        }
        String temp = null;
        // A missing attribute and a failed lookup both leave temp null and give -1; for example
        // "12" becomes 12, while "abc" fails Integer.valueOf and also gives -1.
        try {
            temp = m_didl.getValue("@childCount", 0);
        } catch (RuntimeException e) {
        }
        if (temp == null) {
            m_childCount = -1;
        } else {
            try {
                m_childCount = Integer.valueOf(temp);
            } catch (NumberFormatException e) {
                m_childCount = -1;
            }
        }
        temp = null;
        try {
            temp = m_didl.getValue("@searchable", 0);
        } catch (RuntimeException e) {
        }
        if (temp == null) {
            m_searchable = false;
        } else {
            // When the attribute is missing or unreadable, the flag stays false.
            m_searchable = interpretBooleanValue(temp);
        }
        Logger.debug(TAG, "ContentContainer(String, String) : end");
    }
    
    /**
     * nameに対するリソースからの登録について
     */
    private boolean confirmContainerMethod(String name, String value, int index) {
        // Returns true when the name belongs to this class and has been applied, and false so the
        // caller falls back to the superclass; a non-zero index on a single-valued attribute
        // throws instead of falling back.
        boolean ret = true;
        
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("argument is invalid");
        } else if (name.startsWith("@")) {
            if (name.equals("@childCount")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                // A non-numeric value propagates NumberFormatException, and a negative one is
                // rejected by setChildCount.
                setChildCount(Integer.valueOf(value));
            } else if (name.equals("@searchable")) {
                if (index != 0) {
                    throw new IllegalArgumentException("invalid index");
                }
                setSearchable(interpretBooleanValue(value));
            } else {
                ret = false;
            }
        } else if (name.startsWith("upnp:createClass")) {
            // The element name and its @includeDerived attribute both start with this prefix, so
            // both are routed to the CreateClass handler.
            ret = confirmCreateClassMethod(name, value, index);
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Listの管理にContentObjectを使うので
     * nameに対するリソースからの登録について
     */
    private boolean confirmCreateClassMethod(String name, String value, int index) {
        boolean  ret = true;
        // Any index outside the list gives null, so setting upnp:createClass at index 5 on a
        // two-entry list appends a new entry at position 2, not at 5.
        CreateClass obj = getCreateClass(index);
        boolean  isExist = (obj != null) ? true : false;
        
        if (name.equals("upnp:createClass")) {
            if (isExist) {
                obj.setCreateClass(value);
            } else {
                obj = new CreateClass();
                obj.setCreateClass(value);
                addCreateClass(obj);
            }
        } else {
            // An attribute can only be set on an entry that already exists; upnp:createClass must
            // be set at that index first.
            if (!isExist) {
                throw new IllegalArgumentException("elemnet is not exist");
            }
            if (name.equals("upnp:createClass@includeDerived")) {
                obj.setIncludeDerived(interpretBooleanValue(value));
            } else {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * CreateClassの登録
     * @param createClass CreateClass型object
     */
    public void addCreateClass(CreateClass createClass) {
        if (createClass == null) {
            throw new IllegalArgumentException();
        }
        
        if (m_didl != null) {
            // The element is taken from the CreateClass's current document at its current index,
            // so the argument must already hold its upnp:createClass element there.
            Element element = createClass.getDIDLLite()
                                 .getElement("upnp:createClass",
                                             createClass.getIndex());
            // A null result is rejected before addElement runs; otherwise the returned flags are
            // what removeNameSpace undoes if the add fails.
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
            // The index is the list size before the add below, which is the position the entry
            // will take; with two entries it becomes index 2. Swapping these two steps would bind
            // it one past its place.
            createClass.setDIDLLite(this.m_didl, m_createClassList.size());
        }
        
        // With no document, only the list is updated.
        m_createClassList.add(createClass);
    }

    /** 
     * Contentsの特殊なオブジェクトを記述するのに使用(未使用) 
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * ContentObjectに登録されている情報を全て取得する
     * 
     * @return CreateClassのList
     */
    public List<CreateClass> getAllCreateClass() {
        return m_createClassList;
    }

    /**
     * m_childCountの取得
     * @return 子objectの数(非負整数(>=0))
     */
    public int getChildCount() {
        return m_childCount;
    }
    
    /**
     * 検索した結果の作成した子コンテナのクラスの情報を1つ返す
     * @param num 何番目のcreateClassを返すか<br>
     *            num < 作成したCreateClassの数
     * @return CreateClassの実体
     */
    public CreateClass getCreateClass(int num) {
        // A negative or too large num gives null rather than an exception.
        return ((0 <= num) && (num < m_createClassList.size()))
                ? m_createClassList.get(num) : null;
    }
    
    /**
     * 検索対象objectか否かの取得
     * @return 検索対象objectか否か
     */
    public boolean getSearchable() {
        return m_searchable;
    }
    
    /**
     * 自身のコンテンツのクラスを表す<br>
     * 派生クラスでoverrideされることを想定
     * @return クラスのタイプ
     */
    @Override
    public int getUpnpClassTypes() {
        Logger.debug(TAG, "getUpnpClassTypes()");
        return 1;
    }
    
    /**
     * container要素とか分かるように
     * @return true
     */
    @Override
    public boolean isContainer() {
        return true;
    }

    /**
     * 子objectの数を指定
     * @param num 子objectの数(非負整数(>=0))
     */
    public void setChildCount(int num) {
        if (num < 0) {
            throw new IllegalArgumentException();
        }
        
        if (m_didl != null) {
            // The document is written before the field, so if setValue throws, m_childCount keeps
            // its old value.
            setValue(m_didl, "@childCount", String.valueOf(num),
                     0, DIDLLite.NameSpace_t.NS_XMLNS);
        }
        m_childCount = num;
    }
    
    /**
     * Metadataの設定<br>
     * CreateClassを新しいDIDL-Liteに結び付け直す
     * 
     * @param didlName DIDL-Liteの情報
     */
    @Override
    void setMetadata(String didlName) {
        // After the superclass call m_didl may refer to a different document, so each CreateClass
        // is re-pointed to it with its list position as index.
        super.setMetadata(didlName);
        if (m_createClassList != null) {
            for (int i = 0; i < m_createClassList.size(); i++) {
                m_createClassList.get(i).setDIDLLite(m_didl, i);
            }
        }
    }

    /**
     * 検索対象objectか否かの設定
     * @param searchable true/false
     */
    public void setSearchable(boolean searchable) {
        // Stored in the document as "1" or "0", and the field is set only after that write.
        int temp = (searchable) ? 1 : 0;
        if (m_didl != null) {
            setValue(m_didl, "@searchable", String.valueOf(temp),
                     0, DIDLLite.NameSpace_t.NS_XMLNS);
        }        
        m_searchable = searchable;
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
        // Names that this class does not claim, such as anything not starting with @ or
        // upnp:createClass, go on to the superclass.
        if (!confirmContainerMethod(name, value, index)) {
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
        
        // Written after the superclass data; the Parcel constructor reads these three values back
        // in the same order, so both sides must change together.
        dest.writeInt(m_childCount);
        writeBooleanValueToParcel(dest, m_searchable);
        dest.writeTypedList(m_createClassList);
    }
    
    /**
     * Parcelableの作成
     * @param source readするParcel
     */
    protected ContentContainer(Parcel source) {
        super(source);
        Logger.debug(TAG, "ContentContainer(Parcel) : start");
        m_childCount = source.readInt();
        m_searchable = readBooleanValueFromParcel(source);
        // Restored entries are bound to the m_didl that super(source) rebuilt, by list position;
        // createTypedArrayList can return null when a null list was written, hence the check.
        m_createClassList = source.createTypedArrayList(CreateClass.CREATOR);
        if (m_createClassList != null) {
            for (int i = 0; i < m_createClassList.size(); i++) {
                m_createClassList.get(i).setDIDLLite(m_didl, i);
            }
        }
        Logger.debug(TAG, "ContentContainer(Parcel) : end");
    }
}
