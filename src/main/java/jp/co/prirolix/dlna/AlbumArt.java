/*
 * Models one upnp:albumArtURI entry of DIDL-Lite metadata. Its URI and dlna:profileID attribute
 * live in a DIDLLite tree at position m_index, while a MIME type and a file path are kept beside
 * them in fields. An instance either points into a tree owned by another object (the
 * package-private constructor and setDIDLLite) or holds its own tree, built from a fragment or
 * from an empty template. Setters write through to the tree and mark the cached fragment as stale,
 * and toString re-reads the fragment from the tree only when needed. The Parcelable methods write
 * and read the fields in one fixed order and leave out the tree when another object owns it.
 */
package jp.co.prirolix.dlna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AlbumArt implements Parcelable {
    private int m_index;
    private String m_profileID;
    private Uri m_uri;
    private String m_filepath;
    private MimeType m_mimeType;
    private DIDLLite m_didl;
    /*
     * When true, toString rebuilds m_albumArtString from the DIDL-Lite tree.
     */
    private boolean m_renewFlag = true;
    private String m_albumArtString;
    /*
     * When true, m_didl belongs to an owning object and is not written to a Parcel.
     */
    private boolean m_isControlledFlag = false;

    /**
     * Attaches to an element of a tree owned elsewhere; the URI and profile ID are read from
     * element index, and a URI that cannot be read leaves m_uri null.
     */
    AlbumArt(DIDLLite didl, int index) {
        if (didl == null) {
            throw new IllegalArgumentException("didl is null");
        }
        m_didl = didl;
        m_index = index;
        m_albumArtString = null;
        m_renewFlag = true;
        m_isControlledFlag = true;
        m_profileID = getValue("dlna:profileID");
        String uriString = getValue();
        if (uriString == null) {
            m_uri = null;
        } else {
            m_uri = Uri.parse(uriString);
        }
        m_filepath = null;
        m_mimeType = null;
    }

    /**
     * Holds only a URI and a profile ID, with no tree; toString then returns m_albumArtString,
     * which this constructor leaves null.
     */
    AlbumArt(Uri uri, String profileID) {
        m_profileID = profileID;
        m_uri = uri;
        m_filepath = null;
        m_mimeType = null;
        m_didl = null;
        m_index = 0;
        m_renewFlag = true;
        m_isControlledFlag = false;
    }

    /**
     * Builds its own tree with one empty upnp:albumArtURI element, so the setters have an element
     * at index 0 to write into; a DataFormatException from parsing the fixed template is ignored.
     */
    public AlbumArt() {
        m_profileID = null;
        m_uri = null;
        m_filepath = null;
        m_mimeType = null;
        m_didl = new DIDLLite(1);
        try {
            String base = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<upnp:albumArtURI>"
                    + "</upnp:albumArtURI>"
                    + "</DIDL-Lite>";
            m_didl.addElementNS(base);
        } catch (DataFormatException e) {
        }
        m_index = 0;
        m_renewFlag = true;
        m_isControlledFlag = false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one must be
     * made in the other as well.
     */
    private AlbumArt(Parcel in) {
        String temp;

        m_albumArtString = in.readString();
        m_uri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        temp = in.readString();
        m_profileID = temp;
        temp = in.readString();
        m_filepath = temp;

        // MimeType
        if ((temp = in.readString()) == null) {
            m_mimeType = null;
        } else {
            try {
                m_mimeType = new MimeType(temp);
            } catch (MimeTypeParseException e) {
                m_mimeType = null;
            }
        }

        m_index = in.readInt();
        m_renewFlag = (in.readInt() != 0);
        // A controlled instance gets no tree from the Parcel, so m_didl stays null until
        // setDIDLLite attaches one, and toString returns the stored string.
        if (in.readInt() == 1) {
            m_isControlledFlag = true;
        } else {
            m_isControlledFlag = false;
            m_didl = (DIDLLite) in.readParcelable(DIDLLite.class.getClassLoader());
        }
    }

    public static final Parcelable.Creator<AlbumArt> CREATOR = new Parcelable.Creator<AlbumArt>() {
        @Override
        public AlbumArt createFromParcel(Parcel in) {
            return new AlbumArt(in);
        }

        @Override
        public AlbumArt[] newArray(int size) {
            return new AlbumArt[size];
        }
    };

    /**
     * Creates an AlbumArt from an upnp:albumArtURI DIDL-Lite fragment.
     *
     * @param albumArtString
     *            upnp:albumArtURI fragment
     * @throws DataFormatException
     *             if the fragment cannot be parsed
     */
    public AlbumArt(String albumArtString) throws DataFormatException {
        if (albumArtString == null) {
            throw new IllegalArgumentException("AlbumArt constructor argument is null");
        }

        // The fragment is wrapped in a DIDL-Lite root that declares the namespace prefixes, so the
        // prefixed names in it resolve when it is parsed.
        m_didl = new DIDLLite(2);
        String base = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\""
                + " xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\""
                + " xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\">"
                + albumArtString
                + "</DIDL-Lite>";
        m_didl.addElementNS(base);
        m_index = 0;
        m_albumArtString = albumArtString;
        // The cached string already equals the fragment, so toString does not need to rebuild it.
        m_renewFlag = false;
        m_isControlledFlag = false;
        m_profileID = getValue("dlna:profileID");
        String uriString = getValue();
        if (uriString == null) {
            m_uri = null;
        } else {
            m_uri = Uri.parse(uriString);
        }
        m_filepath = null;
        m_mimeType = null;
    }

    DIDLLite getDIDLLite() {
        return m_didl;
    }

    /**
     * Re-attaches to a tree owned elsewhere; from then on the tree is no longer written to a
     * Parcel.
     */
    void setDIDLLite(DIDLLite didl, int index) {
        if (didl == null) {
            throw new IllegalArgumentException("AlbumArtURI setDIDLLite argument is null");
        }

        m_didl = didl;
        m_index = index;
        m_isControlledFlag = true;
    }

    int getIndex() {
        return m_index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_albumArtString);
        out.writeParcelable(m_uri, flags);
        out.writeString(m_profileID);
        out.writeString(m_filepath);

        // m_mimeType
        if (m_mimeType == null) {
            out.writeString(null);
        } else {
            out.writeString(m_mimeType.toString());
        }
        out.writeInt(m_index);
        out.writeInt((m_renewFlag) ? 1 : 0);
        // The flag is written first so the reader knows whether a tree follows.
        if (m_isControlledFlag) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeParcelable(m_didl, flags);
        }
    }

    /**
     * Writes the URI text into element m_index of the tree and marks the cached fragment as stale;
     * a null URI is rejected before the tree changes.
     */
    public void setUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("argument is null");
        }
        ContentObject.setValue(m_didl,
                "upnp:albumArtURI",
                uri.toString(),
                m_index,
                DIDLLite.NameSpace_t.NS_UPNP);
        m_uri = uri;
        m_renewFlag = true;
    }

    public Uri getUri() {
        return m_uri;
    }

    /**
     * Writes the profile ID as an attribute of the albumArtURI element and marks the cached
     * fragment as stale; unlike setUri, it does not reject null.
     */
    public void setProfileID(String profileID) {
        ContentObject.setValue(m_didl,
                "upnp:albumArtURI@dlna:profileID",
                profileID,
                m_index,
                DIDLLite.NameSpace_t.NS_DLNA);
        m_profileID = profileID;
        m_renewFlag = true;
    }

    public String getProfileID() {
        return m_profileID;
    }

    /**
     * The MIME type and transmit file path are kept only in fields: they are written to a Parcel
     * but never appear in the tree or in toString.
     */
    public void setMimeType(MimeType mimeType) {
        m_mimeType = mimeType;
    }

    public MimeType getMimeType() {
        return m_mimeType;
    }

    public void setTransmitFilePath(String filepath) {
        m_filepath = filepath;
    }
    public String getTransmitFilePath() {
        return m_filepath;
    }

    @Override
    public String toString() {
        // Rebuilds the fragment only when it was marked stale and a tree is present, then clears
        // the flag so later calls reuse the cached string.
        if (m_renewFlag && m_didl != null) {
            m_albumArtString = m_didl.getTagEx("upnp:albumArtURI", m_index);
            m_renewFlag = false;
        }
        return m_albumArtString;
    }

    /*
     * Reads an attribute of upnp:albumArtURI; returns null when it cannot be read.
     */
    private String getValue(String option) {
        if (option == null) {
            throw new IllegalArgumentException("name is null");
        }
        if ("".equals(option)) {
            throw new IllegalArgumentException("name is empty");
        }
        // For example, option "dlna:profileID" reads "upnp:albumArtURI@dlna:profileID" from
        // element m_index, and any RuntimeException from the lookup is turned into null.
        String name = "upnp:albumArtURI@" + option;
        try {
            return m_didl.getValue(name, m_index);
        } catch (RuntimeException e) {
            return null;
        }
    }
    /*
     * Reads the upnp:albumArtURI text; returns null when it cannot be read.
     */
    private String getValue() {
        try {
            return m_didl.getValue("upnp:albumArtURI", m_index);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
