/*
 * Holds one DIDL-Lite object parsed from metadata XML, with a DIDLLite document as the backing
 * store and cached copies of its id, parent id, class, write status, title, creator, restricted
 * flag, res entries and aml:exval values. Constructors read those values once through
 * parseDidlLite and bind Res and DlnaManaged wrappers to the same DIDLLite, so all of them edit
 * one shared tree. Setters write the document first through the static setValue, which declares a
 * missing namespace and removes it again if the write fails, and only then update the cached
 * field. A target res index selects a resource by position or by DLNA profile. The object crosses
 * Android parcels in a fixed field order that the Parcel constructor reads back.
 */
package jp.co.prirolix.dlna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirolix.dlna.DIDLLite.NameSpace_t;
import jp.co.prirolix.util.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ContentObject implements Parcelable {

    /**
     * Codes returned by getUpnpClass. CLASS_TYPE_OBJECT (0) is also what getUpnpClassTypes returns
     * here and writeToParcel writes first.
     */
    public static final int CLASS_TYPE_OBJECT = 0;
    public static final int CLASS_TYPE_OBJECT_CONTAINER = 1;
    public static final int CLASS_TYPE_OBJECT_ITEM = 2;
    public static final int CLASS_TYPE_OBJECT_ITEM_AUDIOITEM = 3;
    public static final int CLASS_TYPE_OBJECT_ITEM_VIDEOITEM = 4;
    public static final int CLASS_TYPE_OBJECT_ITEM_IMAGEITEM = 5;
    /**
     * Prefixes matched against upnp:class values; the three item subclasses are built by appending
     * to the item prefix.
     */
    static final String CLASS_STR_OBJECT_CONTAINER = "object.container";
    static final String CLASS_STR_OBJECT_ITEM = "object.item";
    static final String CLASS_STR_OBJECT_ITEM_AUDIOITEM =
            CLASS_STR_OBJECT_ITEM + ".audioItem";
    static final String CLASS_STR_OBJECT_ITEM_VIDEOITEM =
            CLASS_STR_OBJECT_ITEM + ".videoItem";
    static final String CLASS_STR_OBJECT_ITEM_IMAGEITEM =
            CLASS_STR_OBJECT_ITEM + ".imageItem";

    /**
     * Position in m_res of the selected res, or -1 for none; a value outside the list reads as no
     * target.
     */
    protected 	int  				m_index;

    /**
     * Backing DOM document; null when built with withoutDidl or from "NOT_IMPLEMENTED", in which
     * case setters only update the cached fields.
     */
    protected 	DIDLLite			m_didl;

    /**
     * Starts with an empty DIDLLite, no res entries, restricted set to true and no target res.
     */
    protected ContentObject()
    {
        Logger.debug( TAG, "ContentObject() : start" );
        m_notImplemented = false;
        m_udn = null;
        m_objectId = null;
        m_parentId = null;
        m_upnpClass = null;
        m_writeStatus = null;
        m_title = null;
        m_restricted = true;
        m_res = new ArrayList<Res>();
        m_creator = null;
        m_dlnaManaged = null;
        m_amlExValList	= new ArrayList<String>();
        m_index = -1;
        m_didl = new DIDLLite( 0 );
        Logger.debug( TAG, "ContentObject() : end" );
    }

    /**
     * Reads fields in the order writeToParcel writes them, starting at m_udn, so whatever calls
     * this must already have consumed the leading class-type int.
     */
    protected ContentObject( Parcel in ) {
        Logger.debug( TAG, "ContentObject(Parcel) : start" );
        m_amlExValList = new ArrayList<String>();
        m_udn = in.readString();
        // The cached strings are not in the parcel; they are rebuilt from this document by
        // parseDidlLite below.
        m_didl = in.readParcelable(DIDLLite.class.getClassLoader());
        m_res = in.createTypedArrayList(Res.CREATOR);
        m_index = in.readInt();
        m_dlnaManaged = in.readParcelable(DlnaManaged.class.getClassLoader());
        m_restricted = readBooleanValueFromParcel( in );
        m_notImplemented = readBooleanValueFromParcel( in );

        // read node info from the DIDL-Lite
        try {
            // Any failure, including a null document, is swallowed, leaving the cached strings
            // null and the exval list empty.
            parseDidlLite();
        } catch( Exception ex ) {}

        // Each unparcelled Res is rebound to the new DIDLLite by list position, so res i edits the
        // i-th res element.
        if( m_res != null ) {
            for( int i = 0; i < m_res.size(); i++ ) {
                Res tmp	= m_res.get( i );
                tmp.setDIDLLite( m_didl, i );
            }
        }
        if( m_dlnaManaged != null ) {
            m_dlnaManaged.setDIDLLite( m_didl );
        }
        Logger.debug( TAG, "ContentObject(Parcel) : end" );
    }

    /**
     * Creation goes through ContentObjectFactory.createFromParcel rather than this class's Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ContentObject> CREATOR
            = new Parcelable.Creator<ContentObject>() {
        public ContentObject createFromParcel( Parcel in ) {
            return ContentObjectFactory.createFromParcel( in );
        }

        public ContentObject[] newArray( int size ) {
            return new ContentObject[size];
        }
    };

    /**
     * A null or malformed metaData throws IllegalArgumentException. The literal "NOT_IMPLEMENTED"
     * builds a placeholder with no DIDL-Lite, no res list and a zero target index, so most
     * accessors and setters on such an object will not find a document.
     */
    public ContentObject( String deviceId, String metaData ) {
        Logger.debug( TAG, "ContentObject(String, String) : start" );
        // Created before the null check so the list exists even on the early placeholder path.
        m_amlExValList = new ArrayList<String>();
        if( metaData == null ) {
            throw new IllegalArgumentException();
        }
        m_udn = deviceId;
        if( metaData.equals("NOT_IMPLEMENTED") ) {
            m_notImplemented = true;
        } else {
            try {
                m_didl = new DIDLLite( metaData );
            } catch( DataFormatException ex ) {
                throw new IllegalArgumentException( ex );
            }
            m_res = new ArrayList<Res>();
            m_index = -1;
            m_notImplemented = false;
            // Counts res elements from index 0 until getElement returns null; e.g. three res
            // elements give Res wrappers for indexes 0, 1 and 2.
            for( int i = 0; m_didl.getElement( "res", i ) != null; i++ ) {
                m_res.add( new Res( m_didl, i ) );
            }
            String value = null;
            // A missing or unreadable restricted attribute falls back to true, matching the
            // default constructor.
            try { value = m_didl.getValue( "@restricted", 0 ); } catch( RuntimeException ex ) {}
            if( value == null ) {
                m_restricted = true;
            } else {
                m_restricted = interpretBooleanValue( value );
            }
            // DlnaManaged is optional; any runtime failure while building it leaves the field null
            // rather than failing the whole object.
            try {
                m_dlnaManaged = new DlnaManaged( m_didl );
                m_dlnaManaged.setDIDLLite( m_didl );
            } catch( IllegalStateException ex ) {
                m_dlnaManaged = null;
            } catch( RuntimeException ex ) {
                m_dlnaManaged = null;
            }
            parseDidlLite();
            Logger.debug( TAG, "ContentObject(String, String) : end" );
        }
    }

    /**
     * Same defaults as the no-argument constructor, except that withoutDidl true leaves m_didl
     * null so later setters skip document writes.
     */
    protected ContentObject( boolean withoutDidl )
    {
        Logger.debug( TAG, "ContentObject() : start" );
        m_notImplemented = false;
        m_udn = null;
        m_objectId = null;
        m_parentId = null;
        m_upnpClass = null;
        m_writeStatus = null;
        m_title = null;
        m_restricted = true;
        m_res = new ArrayList<Res>();
        m_creator = null;
        m_dlnaManaged = null;
        m_amlExValList	= new ArrayList<String>();
        m_index = -1;
        if( withoutDidl ) {
            m_didl = null;
        } else {
            m_didl = new DIDLLite( 0 );
        }
        Logger.debug( TAG, "ContentObject() : end" );
    }

    /**
     * Sends known keys to their typed setters so the cached field and the document stay in step;
     * returns false for keys it does not handle so the caller can write them raw. Single-valued
     * keys accept only index 0, any other index throws IllegalArgumentException.
     */
    private boolean confirmMethod( String key, String value, int index ) {
        boolean result = true;
        if( key == null || "".equals(key) ) {
            throw new IllegalArgumentException("argument is invalid");
        }
        // Attribute keys start with "@" and name the attribute of the object element itself, e.g.
        // "@id" goes to setId.
        if( key.startsWith("@") ) { // is Attribute
            if( key.equals("@id") ) {
                if (index == 0) {
                    setId(value);
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else if( key.equals("@parentID") ) {
                if( index == 0 ) {
                    setParentId( value );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else if( key.equals("@restricted") ) {
                if( index == 0 ) {
                    setRestricted( interpretBooleanValue( value ) );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else if( key.equals("@dlna:dlnaManaged" ) ) {
                if( index == 0 ) {
                    setDlnaManaged( new DlnaManaged( value ) );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else {
                return false;
            }
        } else if( key.startsWith("upnp:") ) { // is upnp namespace
            if( key.equals("upnp:class") ) {
                if( index == 0 ) {
                    setUpnpClass( value );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else if( key.equals("upnp:writeStatus") ) {
                if( index == 0 ) {
                    setWriteStatus( value );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else {
                return false;
            }
        } else if( key.startsWith("dc:") ) { // is dc namespace
            if( key.equals("dc:title") ) {
                if( index == 0 ) {
                    setTitle( value );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else if( key.equals("dc:creator") ) {
                if( index == 0 ) {
                    setCreator( value );
                } else {
                    throw new IllegalArgumentException( "invalid index" );
                }
            } else {
                return false;
            }
        } else if( key.startsWith("res") ) {
            result = confirmResMethod( key, value, index );
        } else {
            return false;
        }
        return result;
    }

    /**
     * Handles the res element text and its attributes for the res at index. Setting "res" on a
     * missing index appends a new Res at the end of the list rather than at that index; e.g. index
     * 5 with two entries adds the new Res at position 2. Attribute keys on a missing res throw
     * before the key is checked.
     */
    private boolean confirmResMethod( String key, String value, int index ) {
        boolean result = true;
        Res res = getRes( index );
        boolean resExist = false;
        if( res != null ) {
            resExist = true;
        }
        if( key.equals("res") ) {
            Uri uri = Uri.parse( value );
            if( resExist == true ) {
                res.setUri( uri );
            } else {
                Res newRes = new Res();
                newRes.setUri( uri );
                addRes( newRes );
            }
        } else if( resExist == false ) {
            throw new IllegalArgumentException( "elemnet is not exist" );
        } else if( key.equals("res@protocolInfo" ) ) {
            ProtocolInfo info = null;
            // An unparsable protocolInfo value is stored as null instead of being rejected, unlike
            // duration below.
            try { info = new ProtocolInfo( value ); } catch( DataFormatException ex ) {}
            res.setProtocolInfo( info );
        } else if( key.equals("res@size" ) ) {
            // Long.valueOf and Integer.valueOf throw NumberFormatException on non-numeric text,
            // which passes up to the caller.
            res.setSize( Long.valueOf( value ) );
        } else if( key.equals("res@dlna:cleartextSize" ) ) {
            res.setCleartextSize( Long.valueOf( value ) );
        } else if( key.equals("res@duration" ) ) {
            Duration dur = null;
            try { dur = new Duration( value ); } catch( DataFormatException ex ) {
                throw new IllegalArgumentException("argument is invalid");
            }
            res.setDuration( dur );
        } else if( key.equals("res@nrAudioChannels" ) ) {
            res.setNrAudioChannels( value );
        } else if( key.equals("res@bitrate" ) ) {
            res.setBitrate( value );
        } else if( key.equals("res@sampleFrequency" ) ) {
            res.setSampleFrequency( value );
        } else if( key.equals("res@bitsPerSample" ) ) {
            res.setBitsPerSample( value );
        } else if( key.equals("res@colorDepth" ) ) {
            res.setColorDepth( Integer.valueOf( value ) );
        } else if( key.equals("res@resolution" ) ) {
            res.setResolution( value );
        } else if( key.equals("res@importUri" ) ) {
            res.setImportUri( Uri.parse( value ) );
        } else if( key.equals("res@dlna:uploadedSize" ) ) {
            res.setUploadedSize( Long.valueOf( value ) );
        } else if( key.equals("res@dlna:resumeUpload" ) ) {
            res.setResumeUpload( interpretBooleanValue( value ) );
        } else if( key.equals("res@dtcp:uploadInfo" ) ) {
            res.setUploadInfo( new UploadInfo( value ) );
        } else {
            return false;
        }
        return result;
    }

    /**
     * Specific item subclasses are tested before the generic item prefix, since "object.item" is a
     * prefix of all three; e.g. "object.item.audioItem.musicTrack" gives 3 and
     * "object.item.textItem" gives 2. Anything else, including plain "object", throws.
     */
    static int getUpnpClass( String target ) {
        if( target == null ) {
            throw new IllegalArgumentException();
        } else if( target.startsWith( CLASS_STR_OBJECT_CONTAINER ) ) {
            return CLASS_TYPE_OBJECT_CONTAINER;
        } else if( target.startsWith( CLASS_STR_OBJECT_ITEM_AUDIOITEM ) ) {
            return CLASS_TYPE_OBJECT_ITEM_AUDIOITEM;
        } else if( target.startsWith( CLASS_STR_OBJECT_ITEM_VIDEOITEM ) ) {
            return CLASS_TYPE_OBJECT_ITEM_VIDEOITEM;
        } else if( target.startsWith( CLASS_STR_OBJECT_ITEM_IMAGEITEM ) ) {
            return CLASS_TYPE_OBJECT_ITEM_IMAGEITEM;
        } else if( target.startsWith( CLASS_STR_OBJECT_ITEM ) ) {
            return CLASS_TYPE_OBJECT_ITEM;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Only "1" or "true" in any case mean true; "0", "yes" or an empty string give false.
     */
    static boolean interpretBooleanValue( String value ) {
        if( value == null ) {
            throw new IllegalArgumentException("value is null");
        }
        if( value.equals("1") ) {
            return true;
        } else if( value.equalsIgnoreCase("true") ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each field is read in its own try block, so one failing lookup leaves only that field null.
     * Exval values are appended to the existing list by index from 0 until the first null or
     * exception.
     */
    private void parseDidlLite() {
        int count = 0;
        try { m_objectId = m_didl.getValue( "@id", 0 );
            Logger.debug( TAG, "m_objectId" + m_objectId );
        } catch( RuntimeException ex ) { m_objectId = null; }
        try { m_parentId = m_didl.getValue( "@parentID", 0 );
            Logger.debug( TAG, "m_parentId" + m_parentId );
        } catch( RuntimeException ex ) { m_parentId = null; }
        try { m_upnpClass = m_didl.getValue( "upnp:class", 0 );
            Logger.debug( TAG, "m_upnpClass" + m_upnpClass );
        } catch( RuntimeException ex ) { m_upnpClass = null; }
        try { m_writeStatus = m_didl.getValue( "upnp:writeStatus", 0 );
            Logger.debug( TAG, "m_writeStatus" + m_writeStatus );
        } catch( RuntimeException ex ) { m_writeStatus = null; }
        try { m_title = m_didl.getValue( "dc:title", 0 );
            Logger.debug( TAG, "m_title" + m_title );
        } catch( RuntimeException ex ) { m_title = null; }
        try { m_creator = m_didl.getValue( "dc:creator", 0 );
            Logger.debug( TAG, "m_creator" + m_creator );
        } catch( RuntimeException ex ) { m_creator = null; }
        try {
            while( true ) {
                String exVal = m_didl.getValue( "aml:exval", count );
                if( exVal == null ) {
                    break;
                } else {
                    Logger.debug( TAG, "m_amlExValList[" + count + "]:" + exVal );
                    m_amlExValList.add( exVal );
                    count++;
                }
            }
        } catch( RuntimeException ex ) {}
    }

    /**
     * Writes a value into a given document after making sure its namespace is declared. tmp ends
     * false when this call declared the namespace, so every failure path removes only a
     * declaration it added itself before rethrowing. Null arguments are rejected before any
     * change.
     */
    static void setValue( DIDLLite didl, String key, String value, int index, NameSpace_t ns ) {
        boolean tmp = true;
        if( ( didl == null ) || ( key == null ) || ( value == null ) ) {
            throw new IllegalArgumentException("setValue : invalid argument");
        }
        switch( ns ) {
            // These namespaces need no declaration; tmp stays true so nothing is removed on
            // failure.
            case NS_XMLNS:
            case NS_UNKNOWN:
            case NS_DEFAULT:
                break;
            case NS_DC:
                tmp = didl.isDcNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_DC );
                }
                break;
            case NS_UPNP:
                tmp = didl.isUpnpNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_UPNP );
                }
                break;
            case NS_DLNA:
                tmp = didl.isDlnaNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_DLNA );
                }
                break;
            case NS_DTCP:
                tmp = didl.isDtcpNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_DTCP );
                }
                break;
            case NS_ARIB:
                tmp = didl.isAribNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_ARIB );
                }
                break;
            case NS_AML:
                tmp = didl.isAmlNameSpace();
                if( tmp == false ) {
                    didl.addNameSpace( NameSpace_t.NS_AML );
                }
                break;
            default:
                tmp = false;
                break;
        }
        try {
            didl.setValue( key, value, index, ns );
        } catch( DOMException ex ) {
            if( tmp == false ) {
                didl.removeNameSpace( ns );
            }
            throw new IllegalArgumentException( ex );
        } catch( IllegalArgumentException ex ) {
            if( tmp == false ) {
                didl.removeNameSpace( ns );
            }
            throw new IllegalArgumentException( ex );
        } catch( IndexOutOfBoundsException ex ) {
            if( tmp == false ) {
                didl.removeNameSpace( ns );
            }
            // Index errors stay IndexOutOfBoundsException, while DOM and argument errors become
            // IllegalArgumentException.
            throw new IndexOutOfBoundsException( "Attr is added to element doesn't exist" );
        } catch( RuntimeException ex ) {
            if( tmp == false ) {
                didl.removeNameSpace( ns );
            }
            throw new RuntimeException( ex );
        }
    }

    /**
     * Uses the current list size as the element index, so the new value lands after the existing
     * ones. The document is written before the list, so a failed write leaves the list unchanged.
     */
    public void addAmlExVal( String exVal ) {
        if( exVal == null ) {
            throw new IllegalArgumentException();
        }
        if( m_didl != null ) {
            int count = m_amlExValList.size();
            setValue( m_didl, "aml:exval", exVal, count, NameSpace_t.NS_AML );
        }
        m_amlExValList.add( exVal );
    }

    /**
     * DOM errors from an invalid prefix or value surface as IllegalArgumentException.
     */
    public void addNameSpace( String prefix, String value ) {
        try {
            m_didl.addNameSpace( prefix, value );
        } catch( DOMException ex ) {
            throw new IllegalArgumentException("argument is invalid", ex);
        }
    }

    /**
     * Copies the res element from the Res's own document into this one, after compareAttrNameSpace
     * has declared the prefixes its attributes use. A null result means an undeclared unknown
     * prefix and rejects the Res. If the copy fails, the namespaces just declared are removed
     * again.
     */
    public void addRes( Res res ) {
        Logger.debug( TAG, "addResElement() is called." );
        if( res == null ) {
            throw new IllegalArgumentException("res is null");
        }
        if( m_didl != null ) {
            Element element =
                    res.getDIDLLite().getElement( "res", res.getIndex() );
            boolean[] tmp = compareAttrNameSpace(element);
            if (tmp == null) {
                throw new IllegalArgumentException();
            }
            try {
                m_didl.addElement(element);
            } catch (RuntimeException ex) {
            /* unexpected exception */
                removeNameSpace(tmp);
                throw new RuntimeException(ex);
            }
        }
        // Once appended, the Res is rebound to this document at its new last position so later
        // edits go to the copied element.
        m_res.add( res );
        if( m_didl != null ) {
            res.setDIDLLite( m_didl, m_res.size() - 1 );
        }
    }

    /**
     * Returns flags in the order dc, upnp, dlna, dtcp, arib, aml, true where this call declared
     * that namespace, which is the index order removeNameSpace expects. Attributes without a colon
     * are skipped. E.g. an attribute "dlna:profileID" while dlna is undeclared sets flag 2.
     */
    protected boolean[] compareAttrNameSpace( Element node ) {
        String[] prefix = { "dc", "upnp", "dlna", "dtcp", "arib", "aml" };
        boolean[] tmp = { false, false, false, false, false, false };
        boolean flg = false;
        if( node == null ) {
            throw new IllegalArgumentException("element is null");
        }
        NamedNodeMap attrMap = node.getAttributes();
        if (attrMap != null) {
            int length = attrMap.getLength();
            for( int i = 0; i < length; i++ ) {
                Node n = attrMap.item( i );
                String str = n.getNodeName();
                // The limit 2 keeps everything after the first colon together, so only the prefix
                // part is compared.
                String[] nameSpace = str.split(":", 2);
                if( nameSpace.length == 2 ) {
                    for( int j = 0; j < prefix.length; j++ ) {
                        if( prefix[j].compareTo(nameSpace[0]) == 0) {
                            flg = true;
                            switch( j ) {
                                case 0:
                                    if( m_didl.isDcNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_DC );
                                        tmp[j] = true;
                                    }
                                    break;
                                case 1:
                                    if( m_didl.isUpnpNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_UPNP );
                                        tmp[j] = true;
                                    }
                                    break;
                                case 2:
                                    if( m_didl.isDlnaNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_DLNA );
                                        tmp[j] = true;
                                    }
                                    break;
                                case 3:
                                    if( m_didl.isDtcpNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_DTCP );
                                        tmp[j] = true;
                                    }
                                    break;
                                case 4:
                                    if( m_didl.isAribNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_ARIB );
                                        tmp[j] = true;
                                    }
                                    break;
                                case 5:
                                    if( m_didl.isAmlNameSpace() == false ) {
                                        m_didl.addNameSpace( NameSpace_t.NS_AML );
                                        tmp[j] = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break; // for j
                        }
                    }
                    // flg is reset after each attribute so the next attribute starts from no
                    // match.
                    if( flg == false ) {
                        // unknown prefix: it must already be declared in the DIDL-Lite
                        NamedNodeMap DIDLNameSpaces =
                                m_didl.getNameSpace();
                        int len = DIDLNameSpaces.getLength();
                        for( int k = 0; k < len; k++ ) {
                            Node didl_ns = DIDLNameSpaces.item(k);
                            if( didl_ns.getNodeName().compareTo("xmlns:" + nameSpace[0]) == 0 ) {
                                flg = true;
                                break; // for k
                            }
                        }
                        // Rolls back the declarations made so far for this element before
                        // reporting failure with null.
                        if( flg == false ) {
                            removeNameSpace(tmp);
                            return null;
                        } else {
                            flg = false;
                        }
                    } else {
                        flg = false;
                    }
                }
            } // for i
        }
        return tmp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so changes made through it do not reach the document.
     */
    public List<String> getAllAmlExVal() {
        return m_amlExValList;
    }

    /**
     * Also the live list; it is null for a "NOT_IMPLEMENTED" object.
     */
    public List<Res> getAllRes() {
        return m_res;
    }

    /**
     * Out-of-range or negative indexes give null instead of throwing.
     */
    public String getAmlExVal( int index ) {
        if( m_amlExValList.size() > index && index >= 0 ) {
            return m_amlExValList.get(index);
        } else {
            return null;
        }
    }

    public String getCreator() {
        return m_creator;
    }

    public DlnaManaged getDlnaManaged() {
        return m_dlnaManaged;
    }

    public String getId() {
        return m_objectId;
    }

    /**
     * Keys are the part after the colon of each declaration name, e.g. "xmlns:dc" becomes "dc";
     * names without a colon, such as a default "xmlns", are left out.
     */
    public Map<String, String> getNameSpace() {
        Map<String, String> tmp = new HashMap<String, String>();
        NamedNodeMap nameSpace = m_didl.getNameSpace();
        int length = nameSpace.getLength();
        for( int i = 0; i < length; i++ ) {
            Node item = nameSpace.item(i);
            String str = item.getNodeName();
            String[] nameSpaceKey = str.split(":");
            if( nameSpaceKey.length > 1 ) {
                if( nameSpaceKey[1] != null ) {
                    tmp.put( nameSpaceKey[1], item.getNodeValue() );
                } else {
                    throw new RuntimeException();
                }
            }
        }
        return tmp;
    }

    public String getParentId() {
        return m_parentId;
    }

    /**
     * Gives null for a negative index, an index past the end, or a missing list.
     */
    public Res getRes( int index ) {
        if( index < 0 || m_res == null || index >= m_res.size() ) {
            return null;
        }
        return m_res.get(index);
    }

    public boolean getRestricted() {
        return m_restricted;
    }

    /**
     * Returns null whenever m_index is -1 or no longer fits the list.
     */
    public Res getTargetRes() {
        if( m_index < 0 || m_res == null || m_index >= m_res.size() ) {
            return null;
        }
        return m_res.get(m_index);
    }

    /**
     * Applies the same range check as getTargetRes, so a stored index beyond the list reads as -1.
     */
    public int getTargetResIndex() {
        if( m_index < 0 || m_res == null || m_index >= m_res.size() ) {
            return -1;
        }
        return m_index;
    }

    public String getTitle() {
        return m_title;
    }

    public String getUdn() {
        return m_udn;
    }

    public String getUpnpClass() {
        return m_upnpClass;
    }

    /**
     * Always 0 here; its result is the first int writeToParcel writes.
     */
    public int getUpnpClassTypes() {
        Logger.debug( TAG, "getUpnpClassTypes()" );
        return 0;
    }

    /**
     * Reads straight from the document, not from the cached fields, so it reflects raw setValue
     * writes.
     */
    public String getValue( String key, int index ) {
        return m_didl.getValue( key, index );
    }

    public String getWriteStatus() {
        return m_writeStatus;
    }

    public boolean isContainer() {
        return false;
    }

    public boolean isItem() {
        return false;
    }

    public boolean isNotImplemented() {
        return m_notImplemented;
    }

    /**
     * Any non-zero int reads as true; a null parcel gives false without consuming anything.
     */
    protected boolean readBooleanValueFromParcel( Parcel in ) {
        boolean result = false;
        if( in != null ) {
            if( in.readInt() == 0 ) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Index i of flg maps to the same namespace as index i in compareAttrNameSpace.
     */
    protected void removeNameSpace( boolean[] flg ) {
        for( int i = 0; i < flg.length; i++ ) {
            if( flg[i] == true ) {
                switch( i ) {
                    case 0:
                        m_didl.removeNameSpace( NameSpace_t.NS_DC );
                        break;
                    case 1:
                        m_didl.removeNameSpace( NameSpace_t.NS_UPNP );
                        break;
                    case 2:
                        m_didl.removeNameSpace( NameSpace_t.NS_DLNA );
                        break;
                    case 3:
                        m_didl.removeNameSpace( NameSpace_t.NS_DTCP );
                        break;
                    case 4:
                        m_didl.removeNameSpace( NameSpace_t.NS_ARIB );
                        break;
                    case 5:
                        m_didl.removeNameSpace( NameSpace_t.NS_AML );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The document write comes first, so a failing write leaves m_creator unchanged. A null value
     * throws while a document exists but is accepted when m_didl is null.
     */
    public void setCreator( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "dc:creator", value, 0, NameSpace_t.NS_DC );
        }
        m_creator = value;
    }

    /**
     * The attribute text is dlnaManaged.toString(); the object is then bound to this document for
     * later edits.
     */
    public void setDlnaManaged( DlnaManaged dlnaManaged ) {
        if( dlnaManaged == null ) {
            throw new IllegalArgumentException("argument is invalid");
        }
        if( m_didl != null ) {
            setValue( m_didl, "@dlna:dlnaManaged", dlnaManaged.toString(), 0, NameSpace_t.NS_DLNA );
        }
        m_dlnaManaged = dlnaManaged;
        if( m_didl != null ) {
            m_dlnaManaged.setDIDLLite( m_didl );
        }
    }

    public void setId( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "@id", value, 0, NameSpace_t.NS_XMLNS );
        }
        m_objectId = value;
    }

    /**
     * Replaces the document and rebinds the existing Res entries and DlnaManaged to it by
     * position; cached strings and the exval list are not re-read. Any failure becomes a
     * RuntimeException without a cause after printing its stack trace.
     */
    void setMetadata( String metadata ) {
        try {
            m_didl = new DIDLLite( metadata, false );
            int length = m_res.size();
            for( int i = 0; i < length; i++ ) {
                m_res.get(i).setDIDLLite( m_didl, i );
            }
            if( m_dlnaManaged != null ) {
                m_dlnaManaged.setDIDLLite( m_didl );
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
            throw new RuntimeException();
        }
    }

    public void setParentId( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "@parentID", value, 0, NameSpace_t.NS_XMLNS );
        }
        m_parentId = value;
    }

    /**
     * Stored in the document as "1" or "0", which interpretBooleanValue reads back as true or
     * false.
     */
    public void setRestricted( boolean restrict ) {
        int value = restrict ? 1 : 0;
        if( m_didl != null ) {
            setValue( m_didl, "@restricted", String.valueOf(value), 0, NameSpace_t.NS_XMLNS );
        }
        m_restricted = restrict;
    }

    /**
     * A negative index clears the target; an index at or past the list size leaves the current
     * target unchanged.
     */
    public void setTargetRes( int index ) {
        if( index < 0 ) {
            m_index = -1;
        } else if( m_res.size() > index ) {
            m_index = index;
        }
    }

    /**
     * Picks the first res whose protocolInfo fourth field has profileId as its PN parameter or as
     * its DTV_MVP_PN parameter, skipping null entries and entries without protocolInfo. E.g. res
     * entries [no protocolInfo, PN A, PN A] with "A" select index 1. With no match it throws and
     * keeps the old target; null clears the target.
     */
    public void setTargetRes( String profileId )
            throws PrepMatchingFailedException
    {
        boolean match = false;
        if( profileId == null ) {
            m_index = -1;
        } else {
            for( int i = 0; i < m_res.size(); i++ ) {
                Res res = m_res.get(i);
                if( res == null ) {
                    continue;
                }
                ProtocolInfo p = res.getProtocolInfo();
                if( p == null ) {
                    continue;
                }
                FourthField f = p.getFourthField();
                if( profileId.equals(f.getPnParam()) ) {
                    match = true;
                    m_index = i;
                    break;
                }
                if( profileId.equals(f.getOtherParam("DTV_MVP_PN")) ) {
                    match = true;
                    m_index = i;
                    break;
                }
            }
            if( match == false ) {
                throw new PrepMatchingFailedException("profileId not matched");
            }
        }
    }

    public void setTitle( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "dc:title", value, 0, NameSpace_t.NS_DC );
        }
        m_title = value;
    }

    public void setUdn( String value ) {
        m_udn = value;
    }

    public void setUpnpClass( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "upnp:class", value, 0, NameSpace_t.NS_UPNP );
        }
        m_upnpClass = value;
    }

    /**
     * Known keys go through confirmMethod so caches stay in step; anything else is written raw
     * with NS_UNKNOWN, where index errors become IllegalArgumentException.
     */
    public void setValue( String key, String value, int index ) {
        boolean result;
        if( value == null ) {
            throw new IllegalArgumentException("value is null");
        }
        result = confirmMethod( key, value, index );
        if( !result ) {
            try {
                m_didl.setValue( key, value, index, NameSpace_t.NS_UNKNOWN );
            } catch( DOMException ex ) {
                throw new IllegalArgumentException( "argument is invalid", ex );
            } catch( IndexOutOfBoundsException ex ) {
                throw new  IllegalArgumentException( "element is not exist", ex);
            }
        }
    }

    public void setWriteStatus( String value ) {
        if( m_didl != null ) {
            setValue( m_didl, "upnp:writeStatus", value, 0, NameSpace_t.NS_UPNP );
        }
        m_writeStatus = value;
    }

    /**
     * Serializes the current document, so it reflects every setter and raw write so far.
     */
    @Override
    public String toString() {
        return m_didl.getMetaData();
    }

    /**
     * Writes 1 or 0; a null parcel gets nothing written.
     */
    protected void writeBooleanValueToParcel( Parcel out, boolean value ) {
        if( out != null ) {
            if( value == false ) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
            }
        }
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        // The order below must match the Parcel constructor exactly, which reads from m_udn onward
        // after this leading int.
        out.writeInt(getUpnpClassTypes());
        out.writeString( m_udn );
        out.writeParcelable( m_didl, flags );
        out.writeTypedList( m_res );
        out.writeInt( m_index );
        out.writeParcelable( m_dlnaManaged, flags );
        writeBooleanValueToParcel( out, m_restricted );
        writeBooleanValueToParcel( out, m_notImplemented );
    }

    /**
     * Final, so only the constructors decide whether this is a placeholder.
     */
    private final boolean 				m_notImplemented;

    /** リソースの識別子ＵＤＮ. */
    private String						m_udn;

    private String						m_objectId;
    private String						m_parentId;

    private String						m_upnpClass;
    private String						m_writeStatus;

    private String						m_title;
    /**
     * Cached copy of the restricted attribute; true when the attribute is absent.
     */
    private boolean						m_restricted;
    private List<Res>					m_res;
    private String						m_creator;
    private DlnaManaged					m_dlnaManaged;
    /**
     * Cached aml:exval values in document order; addAmlExVal uses its size as the next element
     * index.
     */
    private List<String>				m_amlExValList;

    private static final String TAG = "ContentObject";
}
