/*
 * Models a DLNA protocolInfo value as four colon-separated fields, parsed from a string or read
 * from the res@protocolInfo attribute of a DIDL-Lite document. When a DIDL-Lite document is bound
 * (m_didl not null), each setter and renewFourthField writes the rebuilt string back into
 * res@protocolInfo at m_index, so the object and the document stay in step. The fourth field keeps
 * a back reference to this object, which is set again after each replacement and after
 * unparceling. toString rebuilds the string, normalising audio/L16 and application/x-dtcp1 MIME
 * types. Parceling writes the bound document only when m_isControlledFlag is false.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import jp.co.prirolix.util.Logger;

/**
 * Protocol Info Class. <br>
 * It Corresponds to 4-tuple <br>
 * &lt;protocol&gt;:&lt;network&gt;:&lt;contentFormat&gt;:&lt;additionalInfo&gt;.
 */
public class ProtocolInfo implements Parcelable {
    /**
     * Rebuilds instances through the private Parcel constructor, which reads values in the same
     * order writeToParcel writes them.
     */
    public static final Creator<ProtocolInfo> CREATOR = new Creator<ProtocolInfo>() {
        @Override
        public ProtocolInfo createFromParcel(Parcel in) {
            return new ProtocolInfo(in);
        }

        @Override
        public ProtocolInfo[] newArray(int size) {
            return new ProtocolInfo[size];
        }
    };
    private final static String PROTOCOLINFO_DELIMITER = ":";
    /**
     * Split limit, so colons after the third one stay inside the fourth field: "a:b:c/d:X=1:Y"
     * gives the fourth field "X=1:Y".
     */
    private static final int FIELD_NUMBER = 4;
    String m_firstField;
    String m_secondField;
    MimeType m_thirdField;
    FourthField m_fourthField;
    private DIDLLite m_didl;
    private int m_index;
    /**
     * True when the DIDL-Lite was supplied by another owner (DIDL constructor or setDIDLLite);
     * such a document is not parceled and m_didl stays null after unparceling.
     */
    private boolean m_isControlledFlag = false;

    /**
     * Constructor : Construct with ProtocolInfo String.
     * 
     * @param protocolInfo ProtocolInfo
     * @throws DataFormatException if the DIDL-Lite element cannot be added.
     */
    public ProtocolInfo(String protocolInfo) throws DataFormatException {
        if (protocolInfo == null) {
            throw new IllegalArgumentException("protocolInfo is null");
        }

        // Creates a private one-resource document so this standalone instance has a
        // res@protocolInfo to mirror into at index 0.
        m_didl = new DIDLLite(2);
        m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><res> </res></DIDL-Lite>");
        m_index = 0;
        m_isControlledFlag = false;
        // On a parse failure setValue is skipped, so the input string is not stored; the fields
        // keep what parseProtocolInfo left, which is wildcards if there were fewer than four
        // fields.
        try {
            parseProtocolInfo(protocolInfo);
            ContentObject.setValue(m_didl, "res@protocolInfo", protocolInfo, m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        } catch (DataFormatException e) {
            // Ill-formatted protocolInfo strings are tolerated.
        } catch (IllegalArgumentException e) {
            // Ill-formatted protocolInfo strings are tolerated.
        }
    }

    /**
     * Constructor init.
     */
    public ProtocolInfo() {
        // Default value is the all-wildcard "*:*:*:*", with a null MIME type rendered as "*".
        m_firstField = "*";
        m_secondField = "*";
        m_thirdField = null;
        m_fourthField = new FourthField();
        m_fourthField.setProtocolInfo(this);
        m_didl = new DIDLLite(2);
        try {
            m_didl.addElementNS("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><res></res></DIDL-Lite>");
        } catch (DataFormatException e) {

        }
        m_index = 0;
        m_isControlledFlag = false;
        ContentObject.setValue(m_didl, "res@protocolInfo", "*:*:*:*", m_index,
                DIDLLite.NameSpace_t.NS_XMLNS);

    }

    /* package */ProtocolInfo(String protocolInfo, int index) {
        if (protocolInfo == null) {
            throw new IllegalArgumentException("protocolInfo is null");
        }
        m_index = index;
        m_isControlledFlag = false;
        // Unbound, so setters change only the fields until setDIDLLite is called.
        m_didl = null; // set later by setDIDLLite

        try {
            parseProtocolInfo(protocolInfo);
        } catch (DataFormatException e) {
            // Parse errors are only printed; the fields keep the fallback values set by
            // parseProtocolInfo.
            e.printStackTrace();
        }
    }

    /* package */ProtocolInfo(DIDLLite didl, int index) {
        if (didl == null) {
            throw new IllegalArgumentException("didl is null");
        }
        m_didl = didl;
        m_index = index;
        m_isControlledFlag = true;

        // A RuntimeException from the lookup is treated the same as a missing attribute and ends
        // in the IllegalArgumentException below.
        String fphase = null;
        try {
            fphase = m_didl.getValue("res@protocolInfo", m_index);
            Logger.debug("ProtocolInfo", "ProtocolInfo : " + fphase);
        } catch (RuntimeException e) {
        }
        if (fphase == null)
            throw new IllegalArgumentException("didl is null");
        try {
            // Ill-formatted attribute values are tolerated; the instance stays bound to the
            // document either way.
            parseProtocolInfo(fphase);
        } catch (DataFormatException e) {
        }
    }

    private ProtocolInfo(Parcel in) {
        m_firstField = in.readString();
        m_secondField = in.readString();
        // The MIME type travels as its string form; null or an unparsable string comes back as a
        // null third field.
        String mime = in.readString();
        if (mime == null) {
            m_thirdField = null;
        } else {
            try {
                m_thirdField = new MimeType(mime);
            } catch (MimeTypeParseException e) {
                m_thirdField = null;
            }
        }
        // The back reference of the fourth field is not parceled and is restored at the end of
        // this constructor.
        m_fourthField = in.readParcelable(FourthField.class.getClassLoader());
        m_index = in.readInt();
        // 1 marks a controlled instance whose DIDL-Lite was not written, matching writeToParcel.
        int isControlled = in.readInt();
        if (isControlled == 1) {
            m_isControlledFlag = true;
        } else {
            m_isControlledFlag = false;
            m_didl = in.readParcelable(DIDLLite.class.getClassLoader());
        }
        if (m_fourthField != null) {
            m_fourthField.setProtocolInfo(this);
        }
    }

    /**
     * Binds this instance to a resource of the given DIDL-Lite.
     * 
     * @param didl DIDL-Lite
     * @param index Index of the resource.
     */
    /* package */void setDIDLLite(DIDLLite didl, int index) {
        if (didl == null) {
            throw new IllegalArgumentException("ProtocolInfo setDIDLLite argument is null");
        }
        // Binding does not write the current string into the document; renewFourthField or a
        // setter does that.
        m_didl = didl;
        m_index = index;
        m_isControlledFlag = true;
    }

    private void parseProtocolInfo(String str) throws DataFormatException {
        String[] values = str.split(PROTOCOLINFO_DELIMITER, FIELD_NUMBER);
        // Fewer than four fields resets to wildcards and throws; this FourthField gets no back
        // reference.
        if (values.length < FIELD_NUMBER) {
            m_firstField = "*";
            m_secondField = "*";
            m_thirdField = null;
            m_fourthField = new FourthField();
            throw new DataFormatException("Parse Failed: smaller than 4 fields.");
        }

        m_firstField = values[0];
        m_secondField = values[1];
        // The fourth field is replaced before the MIME type is parsed, so on a MIME failure the
        // first, second and fourth fields hold the new values while the third keeps its previous
        // one.
        m_fourthField = new FourthField(values[3]);
        m_fourthField.setProtocolInfo(this);
        try {
            m_thirdField = new MimeType(values[2]);
        } catch (MimeTypeParseException e) {
            Logger.error("PInfo", "mimeType is invalid.", e);
            throw new DataFormatException("Parse Failed.", e);
        }
    }

    /**
     * Returns flag if it can byte seek in cleartext byte domain.
     * 
     * @return True if it can byte seek in cleartext byte domain.
     */
    public boolean canSeekInCleartextByteDomain() {
        return m_fourthField.getFlagsPrimaryParam(15);
    }

    /**
     * Returns flag if it can byte seek in bytedomain.
     * 
     * @return True if it can byte seek, otherwise, false.
     */
    public boolean canSeekInNwByteDomain() {
        return m_fourthField.getOpParamBval();
    }

    /**
     * Returns flag if it can time seek in timedomain.
     * 
     * @return True if it can time seek, otherwise, false.
     */
    public boolean canSeekInTimeDomain() {
        return m_fourthField.getOpParamAval();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets DIDL-Lite.
     * 
     * @return didl
     */
    /* package */DIDLLite getDIDLLite() {
        return m_didl;
    }

    /**
     * Returns first field of m_firstField.
     * 
     * @return m_firstField
     */
    public String getFirstField() {
        return m_firstField;
    }

    /**
     * Returns FourthField.
     * 
     * @return m_fourthField
     */
    public FourthField getFourthField() {
        return m_fourthField;
    }

    /**
     * Returns second field of m_secondField.
     * 
     * @return m_secondField
     */
    public String getSecondField() {
        return m_secondField;
    }

    /**
     * Returns third field of m_thirdField.
     * 
     * @return m_thirdField
     */
    public MimeType getThirdField() {
        Logger.debug("ProtocolInfo", "m_thirdField : " + m_thirdField);
        return m_thirdField;
    }

    /* package */void renewFourthField() {
        // Writes the current string into the bound document so a change made inside the fourth
        // field is reflected there; nothing happens when unbound.
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
    }

    /**
     * Sets first field of m_firstField.
     * 
     * @param field First Field
     */
    public void setFirstField(String field) {
        // Null is stored as the "*" wildcard, and the document is then updated from toString.
        if (field == null) {
            m_firstField = "*";
        } else {
            m_firstField = field;
        }
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
    }

    /**
     * Sets FourthField m_fourthField.
     * 
     * @param fourthField FourthField
     */
    public void setFourthField(FourthField fourthField) {
        // Rejected before any state changes, so a null never reaches the document write or
        // toString.
        if (fourthField == null) {
            throw new IllegalArgumentException("ProtocolInfo: m_fourthField is null");
        }
        m_fourthField = fourthField;
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }

        if (m_fourthField != null) {
            // The new fourth field is pointed back at this object so its own changes can reach the
            // document.
            m_fourthField.setProtocolInfo(this);
        }
    }

    /**
     * Sets second field of m_secondField.
     * 
     * @param field Second Field
     */
    public void setSecondField(String field) {
        if (field == null) {
            m_secondField = "*";
        } else {
            m_secondField = field;
        }
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
    }

    /**
     * Sets third field of m_thirdField.
     * 
     * @param mimeType thirdField
     */
    public void setThirdField(MimeType mimeType) {
        // Null is allowed here and is rendered as "*" by toString.
        m_thirdField = mimeType;
        if (m_didl != null) {
            ContentObject.setValue(m_didl, "res@protocolInfo", toString(), m_index,
                    DIDLLite.NameSpace_t.NS_XMLNS);
        }
    }

    @Override
    public String toString() {
        // Builds first:second:third:fourth; only the third field is reformatted, the fourth always
        // uses its own toString.
        if (m_thirdField == null) {
            return m_firstField + ":" + m_secondField + ":" + "*" + ":"
                    + m_fourthField.toString();
        } else if (m_thirdField.getBaseType() != null
                && m_thirdField.getBaseType().equalsIgnoreCase("audio/l16")) {
            // With exactly the two parameters rate and channels, the canonical order is used: rate
            // 44100 and channels 2 give "audio/L16;rate=44100;channels=2".
            MimeTypeParameterList list = m_thirdField.getParameters();
            if (list != null) {
                String rate = list.get("rate");
                String channels = list.get("channels");
                if (list.size() == 2 && rate != null && channels != null) {
                    String lpcm3Field = "audio/L16" + ";" + "rate" + "=" + rate
                            + ";" + "channels" + "=" + channels;
                    Logger.debug("ProtocolInfo", "lpcm3Field [Matched] : " + lpcm3Field);
                    return m_firstField + ":" + m_secondField + ":" + lpcm3Field + ":"
                            + m_fourthField.toString();
                }
            }
            // Any other parameter set keeps the MimeType text, upper-cases the first "audio/l16"
            // and removes every space.
            String lpcm3Field = m_thirdField.toString()
                    .replaceFirst("audio/l16", "audio/L16").replaceAll("[ ]", "");
            Logger.debug("ProtocolInfo", "lpcm3Field [illegal case]: " + lpcm3Field);
            return m_firstField + ":" + m_secondField + ":" + lpcm3Field + ":"
                    + m_fourthField.toString();

        } else if (m_thirdField.getBaseType() != null
                && m_thirdField.getBaseType().equalsIgnoreCase("application/x-dtcp1")) {
            // Rebuilt with upper-case parameter names in a fixed order DTCP1HOST, DTCP1PORT,
            // DTCP1RAPORT, CONTENTFORMAT, skipping absent ones and dropping any others; a
            // contentformat of video/mpeg is written as CONTENTFORMAT="video/mpeg" with quotes.
            StringBuffer strBuff = new StringBuffer("application/x-dtcp1");
            MimeTypeParameterList list = m_thirdField.getParameters();

            if (list != null) {
                String dtcp1HOST = list.get("dtcp1host");
                String dtcp1PORT = list.get("dtcp1port");
                String dtcp1RAPORT = list.get("dtcp1raport");
                String contentFormat = list.get("contentformat");
                if (dtcp1HOST != null) {
                    strBuff.append(";").append("DTCP1HOST").append("=")
                            .append(dtcp1HOST);
                }
                if (dtcp1PORT != null) {
                    strBuff.append(";").append("DTCP1PORT").append("=")
                            .append(dtcp1PORT);
                }
                if (dtcp1RAPORT != null) {
                    strBuff.append(";").append("DTCP1RAPORT").append("=")
                            .append(dtcp1RAPORT);
                }
                if (contentFormat != null) {
                    strBuff.append(";").append("CONTENTFORMAT").append("=\"")
                            .append(contentFormat).append("\"");
                }
                Logger.debug("ProtocolInfo", "dtcp3Field [Matched] : " + strBuff);
                return m_firstField + ":" + m_secondField + ":" + strBuff.toString() + ":"
                        + m_fourthField.toString();
            }
        }
        // Reached for other MIME types and for a DTCP type without a parameter list, using the
        // MimeType text unchanged.
        return m_firstField + ":" + m_secondField + ":" + m_thirdField.toString() + ":"
                + m_fourthField.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor field by field.
        dest.writeString(m_firstField);
        dest.writeString(m_secondField);
        if (m_thirdField == null) {
            dest.writeString(null);
        } else {
            dest.writeString(m_thirdField.toString());
        }
        dest.writeParcelable(m_fourthField, flags);

        dest.writeInt(m_index);
        if (m_isControlledFlag) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            // Only an instance that owns its document carries it across the parcel.
            dest.writeParcelable(m_didl, flags);
        }
    }

}
