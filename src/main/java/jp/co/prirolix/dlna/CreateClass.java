/*
 * Wraps one upnp:createClass element of a DIDLLite document and keeps cached copies of its class
 * string, numeric class type and includeDerived flag in step with that element. An instance either
 * owns its document or shares a parent's document, in which case m_index picks the element and
 * m_isControlledFlag is set. Setters write to the document first, then update the cache and set
 * m_renewFlag, and toString rebuilds its XML text from the document only while that flag is set.
 * Parcelling carries the document only for owned instances, so a controlled instance read back
 * from a parcel has no document until setDIDLLite supplies one.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public class CreateClass implements Parcelable {
    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<CreateClass> CREATOR = new Parcelable.Creator<CreateClass>() {
            public CreateClass createFromParcel(Parcel in) {
                return new CreateClass(in);
            }

            public CreateClass[] newArray(int size) {
                return new CreateClass[size];
            }
        };
    /**
     * Document holding the element; m_index selects which upnp:createClass element in it this
     * instance reads and writes.
     */
    private DIDLLite m_didl;
    /**
     * -1 when nothing has been set or read, 0 when parseCreateClass could not classify the stored
     * string.
     */
    private int m_createClassType;
    private String m_createClass;
    private boolean m_includeDerived;
    private int m_index;
    /**
     * XML text returned by toString; m_renewFlag marks it stale so the next toString rebuilds it
     * from m_didl.
     */
    private String m_createClassString;
    private boolean m_renewFlag;
    /**
     * True when m_didl belongs to a parent; writeToParcel then leaves the document out.
     */
    private boolean m_isControlledFlag;

    public CreateClass() {
        m_createClassString = null;
        m_createClassType = -1;
        m_createClass = null;
        m_includeDerived = false;

        // Builds an owned document with one empty createClass element; a DataFormatException from
        // this fixed template is ignored.
        m_didl = new DIDLLite(1);
        try {
            m_didl
                .addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><upnp:createClass></upnp:createClass></DIDL-Lite>");
        } catch (DataFormatException e) {
            // 処理しない
        }

        m_index = 0;
        // Starts stale so the first toString reads the element's text from the document.
        m_renewFlag = true;
        m_isControlledFlag = false;
    }

    /**
     * Wraps the fragment in a DIDL-Lite root that declares every namespace prefix it may use, then
     * parses it; null gives IllegalArgumentException and unparseable text gives
     * DataFormatException.
     */
    public CreateClass(String createClass) throws DataFormatException {
        if(createClass == null) {
            throw new IllegalArgumentException ("CreateClass constructor argument is null");
        }

        m_didl = new DIDLLite(1);

        // XML文字列を解析し、DIDLLite型に変換します
        m_didl
        .addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\">"
                      + createClass + "</DIDL-Lite>");

        m_index = 0;

        m_createClassString = createClass;
        // The input text already is the element's XML, so toString returns it unchanged until a
        // setter marks it stale.
        m_renewFlag         = false;
        m_isControlledFlag  = false;

        // DIDLLite型より、各フィールド値を取得します
        parseCreateClass();
    }

    /**
     * Shares the parent's document instead of copying it, so changes made here appear in the
     * parent's document too.
     */
    CreateClass(DIDLLite didl, int index) {
        if(didl == null) {
            throw new IllegalArgumentException ("didl is null");
        }

        // 親から渡されたDIDLLite型参照を保持します
        m_didl = didl;
        m_index = index;
        m_createClassString = null;
        m_renewFlag         = true;
        m_isControlledFlag  = true;

        // DIDLLite型より、各フィールド値を取得します
        parseCreateClass();
    }

    // flagがtrueの場合はDIDLLiteを生成しない
    CreateClass(boolean flag) {
        m_createClassString = null;
        m_createClassType = -1;
        m_createClass = null;
        m_includeDerived = false;

        // With flag true m_didl stays null, so toString returns null until setDIDLLite attaches a
        // document.
        if(flag == false) {
	        m_didl = new DIDLLite(1);
	        try {
	            m_didl
	                .addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><upnp:createClass></upnp:createClass></DIDL-Lite>");
	        } catch (DataFormatException e) {
	            // 処理しない
	        }
        }
        m_index = 0;
        m_renewFlag = true;
        m_isControlledFlag = false;

    }

    private CreateClass(Parcel in) {
        // Field order here must match writeToParcel exactly.
        m_createClassString = in.readString();

        m_createClass = in.readString();
        try {
            // The type number is recomputed from the class string rather than parcelled; if
            // getUpnpClass rejects the string, the type becomes -1.
            m_createClassType = ContentObject.getUpnpClass(m_createClass);
        } catch (IllegalArgumentException e) {
            m_createClassType = -1;
        }
        m_includeDerived = (in.readInt() != 0) ? true : false;
        m_index = in.readInt();
        m_renewFlag = (in.readInt() != 0) ? true : false;
        // Marker 1 means no document follows, so m_didl stays null until setDIDLLite is called.
        if (in.readInt() == 1) {
            m_isControlledFlag = true;
        } else {
            m_isControlledFlag = false;
            m_didl =
                (DIDLLite) in.readParcelable(DIDLLite.class.getClassLoader());
        }
    }

    DIDLLite getDIDLLite() {
        return m_didl;
    }

    /**
     * Text of the createClass element at m_index; any RuntimeException from the lookup yields
     * null.
     */
    private String getValue() {
        String ret = null;
        try {
            ret = m_didl.getValue("upnp:createClass", m_index);
        } catch (RuntimeException e2) {
            // 処理しない
        }

        return ret;
    }

    /**
     * Reads an attribute through the path form "element@attribute", e.g. "includeDerived" looks up
     * "upnp:createClass@includeDerived".
     */
    private String getValue(String str) {
        if(str == null) {
            throw new IllegalArgumentException ("name is null");
        } else if("".equals(str)) {
            throw new IllegalArgumentException ("name is empty");
        }

        String ret = null;
        str = "upnp:createClass@" + str;

        try {
            ret = m_didl.getValue(str, m_index);
        } catch (RuntimeException e2) {
            // 処理しない
        }

        return ret;
    }

    int getIndex() {
        return m_index;
    }

    /**
     * Rebinds to a new document and reparses the cache; m_renewFlag is left unchanged, so toString
     * rebuilds only if it was already set.
     */
    void setDIDLLite(DIDLLite didl, int index) {
        if(didl == null) {
            throw new IllegalArgumentException ("CreateClass setDIDLLite argument is null");
        }

        // 渡されたDIDLLite型参照を保持します
        m_didl = didl;
        m_index = index;
        m_isControlledFlag = true;

        // DIDLLite型より、各フィールド値を取得します
        parseCreateClass();
    }

    public void setCreateClass(String upnpClass) {
        if(upnpClass == null) {
            throw new IllegalArgumentException("argument is null");
        }

        // Resolved before writing, so if getUpnpClass throws, neither the document nor the cached
        // fields change.
        int upnpClassNumber = ContentObject.getUpnpClass(upnpClass);
        ContentObject.setValue(
            m_didl,
            "upnp:createClass",
            upnpClass,
            m_index,
            DIDLLite.NameSpace_t.NS_UPNP);
        m_createClassType = upnpClassNumber;
        m_createClass = upnpClass;
        m_renewFlag   = true;
    }

    public int getCreateClassType() {
        return m_createClassType;
    }

    public String getCreateClass() {
        return m_createClass;
    }

    public void setIncludeDerived(boolean includeDerived) {
        // Stored in the document as the attribute text "1" or "0".
        int flag = includeDerived ? 1 : 0;

        ContentObject.setValue(
            m_didl,
            "upnp:createClass@includeDerived",
            String.valueOf(flag),
            m_index,
            DIDLLite.NameSpace_t.NS_XMLNS);
            m_includeDerived = includeDerived;
            m_renewFlag      = true;
    }

    public boolean getIncludeDerived() {
        return m_includeDerived;
    }

    // createClassの解析処理
    private void parseCreateClass() {
        // includeDerived属性
        String includeDerivedStr = getValue("includeDerived");
        // A missing attribute counts as false.
        if(includeDerivedStr == null) {
            m_includeDerived = false;
        } else {
            m_includeDerived =
                ContentObject.interpretBooleanValue(includeDerivedStr);
        }

        // upnp:createClassParsing
        String createClassStr = getValue();

        try{
            m_createClassType = ContentObject.getUpnpClass(createClassStr);
        } catch (IllegalArgumentException e) {
            // An unrecognised or absent class string gives type 0 here, unlike the -1 used by the
            // default and Parcel constructors.
            m_createClassType = 0;
        }

        // The raw string is kept even when it could not be classified, and may be null.
        m_createClass = createClassStr;
        }
    public String toString() {
        // Rebuilds the XML only when stale and a document exists; otherwise the cached string is
        // returned, which is null if it was never built.
        if(m_renewFlag && m_didl != null) {
            m_createClassString = m_didl.getTagEx("upnp:createClass", m_index);
            m_renewFlag = false;
        }
        return m_createClassString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // createClassString
        out.writeString(m_createClassString);

        out.writeString(m_createClass);
        out.writeInt(m_includeDerived ? 1 : 0);
        out.writeInt(m_index);
        out.writeInt(m_renewFlag ? 1 : 0);

        // A controlled instance writes only the marker 1; an owned one writes 0 followed by its
        // whole document.
        if(m_isControlledFlag == true) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeParcelable(m_didl, flag);
        }

    }
}
