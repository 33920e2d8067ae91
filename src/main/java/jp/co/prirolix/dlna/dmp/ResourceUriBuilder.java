/*
 * Turns a media resource's location and protocol details into a playback URI whose query carries
 * those details as prefixed key=value pairs. The constructor reads the URI and the protocol info
 * fields once and stores each one as a string, and the package-level setters can then add or
 * override values. toUri maps http and https to a dlna or dlna-dtcp scheme, builds the query only
 * for schemes in the static list, and keeps any existing query first. toUriWithOptions applies a
 * DTCP profile and a size override before calling toUri, so both calls change the builder's state
 * for later calls.
 */
package jp.co.prirolix.dlna.dmp;

import android.net.Uri;

import java.util.ArrayList;

import jp.co.prirolix.dlna.Duration;
import jp.co.prirolix.dlna.FourthField;
import jp.co.prirolix.dlna.MimeType;
import jp.co.prirolix.dlna.ProtocolInfo;
import jp.co.prirolix.dlna.Res;

/**
 * クエリ作成.
 * 
 */
class ResourceUriBuilder {

    /**
     * Schemes, checked after the http/https mapping, for which toUri adds the built query; a URI
     * with any other scheme keeps its query untouched.
     */
    private static final ArrayList<String> schemes = new ArrayList<String>();
    static {
        schemes.add("dlna");
        schemes.add("dlna-dtcp");
        schemes.add("afs");
        schemes.add("asplayer");
        schemes.add("sdvideo");
        schemes.add("cprm");
        schemes.add("nasne");
    }

    /**
     * Each value is kept as the text to put in the query, and a null field is left out of it.
     */
    private String pnParam;
    private Uri uri;
    private String mimeType;
    private String opAval;
    private String opBval;
    private String flags;
    private String duration;
    private String contentSize;
    private String bitrate;
    private String niName;
    private String connectTimeout;
    private String stalledTimeout;
    private String dtcp1Host;
    private String dtcp1Port;
    private String dtcp1RaPort;
    private String udn;
    private String cleartextSize;
    private String rateSet;
    private String raHost;
    private String raPort;
    private String socketType;
    private String srcLocalPort;
    private String srcLocalDtcpPort;
    private String ccmDbPath;

    /**
     * Turns true once a non-null DTCP1HOST or DTCP1PORT value is set and is never reset, so toUri
     * then maps http and https to dlna-dtcp.
     */
    private boolean useDtcp = false;
    private ProtocolInfo protocolInfo = null;

    /**
     * コンストラクタ.
     * 
     * @param res Res
     */
	ResourceUriBuilder(Res res) {
		// The resource's URI is preferred, its transmit file path is used only when the URI is
		// null, and having neither is rejected.
		String UriPath = null;
		if(res == null) {
			throw new IllegalArgumentException("target not found");
		}
		if(res.getUri() != null) {
			UriPath = res.getUri().toString();
		}
		
		if(UriPath == null)
		{
			UriPath =  res.getTransmitFilePath();
		}
		if(UriPath == null) {
			throw new IllegalArgumentException("uri is null");
		}
		setUri(Uri.parse(UriPath));

        protocolInfo = res.getProtocolInfo();
        if(protocolInfo != null) {
            MimeType mt = protocolInfo.getThirdField();
            FourthField ft = protocolInfo.getFourthField();
            // Protocol values are copied only when both the third and fourth fields exist;
            // otherwise only the URI is set, and toUriWithOptions later returns that URI
            // unchanged.
            if ((mt != null) && (ft != null)) {
                String tmp = null;
                setMimeType(mt.toString());
                tmp = ft.getPnParam();
                // When the fourth field has no PN value, the DTV_MVP_PN parameter is used in its
                // place; if both are missing, pnParam stays null.
                if (tmp == null) {
                   tmp = ft.getOtherParam("DTV_MVP_PN"); 
                }
                setPnParam(tmp);
                // The op flags are always written here as 1 or 0, so op-aval and op-bval appear in
                // every query built from such a resource.
                setOpAval(ft.getOpParamAval());
                setOpBval(ft.getOpParamBval());
                setFlags(ft.getFlagsParam());
    
                Duration dur = res.getDuration(); 
                if (dur != null) {
                    setDuration(dur.getTimeMillis());
                }
                // Sizes of zero or less are treated as unknown and left out of the query.
                if (res.getSize() > 0) {
                    setContentSize(res.getSize());
                }
                if (res.getCleartextSize() > 0) {
                    setCleartextSize(res.getCleartextSize());
                }
                if (res.getBitrate() != null) {
                    setBitrate(res.getBitrate());
                }
                // DTCP1HOST feeds both the DTCP host and the ra.host value, and a non-null host or
                // port also switches on useDtcp.
                setDtcp1Host(mt.getParameter("DTCP1HOST"));
                setDtcp1Port(mt.getParameter("DTCP1PORT"));
                setDtcp1RaPort(mt.getParameter("DTCP1RAPORT"));
                setRaHost(mt.getParameter("DTCP1HOST"));
            }
        }
	}

    /**
     * A pair is skipped when either the key or the value is null. The key is appended straight
     * after the prefix and must begin with "." and end with "=". For example, ".udn=" with value
     * "x" gives "jp.co.prirolix.player.udn=x". Values are appended without encoding.
     */
    private void appendParam(StringBuilder sb, String key, String val) {
        if ((key != null) && (val != null)) {
            // The & goes only between pairs, so the first pair starts the string.
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append("jp.co.prirolix.player");
            sb.append(key);
            sb.append(val);
        }
    }

    /**
     * Builds the query in a fixed key order, skipping unset values, then puts the URI's existing
     * encoded query in front; for example, an existing query a=1 with only mimeType set gives a=1&
     * followed by the mimeType pair.
     */
    private String buildQuery() {
        String prevQuery = null;
        StringBuilder sb = new StringBuilder();

        appendParam(sb, ".fourthfield.pn=", pnParam);
        appendParam(sb, ".mimeType=", mimeType);
        appendParam(sb, ".fourthfield.flags=", flags);
        appendParam(sb, ".fourthfield.op-aval=", opAval);
        appendParam(sb, ".fourthfield.op-bval=", opBval);
        appendParam(sb, ".duration=", duration);
        appendParam(sb, ".contentsize=", contentSize);
        appendParam(sb, ".bitrate=", bitrate);

        appendParam(sb, ".niName=", niName);
        appendParam(sb, ".timeout.connect=", connectTimeout);
        appendParam(sb, ".timeout.stalled=", stalledTimeout);
        appendParam(sb, ".dtcp.dtcp1host=", dtcp1Host);
        appendParam(sb, ".dtcp.dtcp1port=", dtcp1Port);
        appendParam(sb, ".dtcp.dtcp1RAport=", dtcp1RaPort);
        appendParam(sb, ".udn=", udn);
        appendParam(sb, ".dtcp.cleartextsize=", cleartextSize);
        appendParam(sb, ".sptv.rateset=", rateSet);
        appendParam(sb, ".ra.host=", raHost);
        appendParam(sb, ".ra.port=", raPort);
        appendParam(sb, ".sockettype=", socketType);
        appendParam(sb, ".src.localport=", srcLocalPort);
        appendParam(sb, ".src.localdtcpport=", srcLocalDtcpPort);
        appendParam(sb, ".ccm.dbpath=", ccmDbPath);

        // The encoded form is read so the old query is copied as it was, without being decoded
        // first.
        prevQuery = uri.getEncodedQuery();
        if (prevQuery != null) {
           sb.insert(0, prevQuery + "&");
        }

        return sb.toString();
    }

    /**
     * URI取得.
     * 
     * @return uri Uri
     */
    Uri toUri() {
        String scheme = uri.getScheme();
        if (scheme != null) {
            if (scheme.equals("http")){
                scheme = (useDtcp ? "dlna-dtcp" : "dlna");
            }else if(scheme.equals("https")){
                scheme = (useDtcp ? "dlna-dtcp" : "dlna");
            }
        }
        String query = null;
        // query stays null for schemes outside the list, so the builder then keeps the URI's
        // original query.
        if ((scheme != null) && 
                (schemes.contains(scheme))) {
            query = buildQuery();
        }

        Uri.Builder builder = uri.buildUpon();
        if (scheme != null) {
            builder.scheme(scheme);
        }

        Uri result;
        // For afs the query is joined to the built URI as raw text after a question mark, instead
        // of being set through the builder.
        if ((scheme != null) && (scheme.equals("afs"))) {
            result = Uri.parse(builder.build() + "?" + query);
        }
        else {
            if (query != null) {
                // encodedQuery takes the text as already encoded, so the unencoded values from
                // appendParam go in as written.
                builder.encodedQuery(query);
            }
            result = builder.build();
        }

        return result;
    }

    /**
     * URI取得.
     * 
     * @param contentSize コンテンツサイズ
     * @param dtcpMode ＤＴＣＰモード
     * @return uri Uri
     */
    Uri toUriWithOptions(long contentSize, boolean dtcpMode) {
        // Without both protocol info fields, the stored URI is returned as it is, with no scheme
        // change and no query.
        Uri result = getUri();

        if(protocolInfo != null) {
            MimeType mt = protocolInfo.getThirdField();
            FourthField ft = protocolInfo.getFourthField();
            if ((mt != null) && (ft != null)) {
                if (dtcpMode) {
                    // This overwrites pnParam on the builder itself, so the fixed DTCP profile
                    // name also stays in force for any later toUri call.
                    setPnParam("DTCP_AVC_TS_IPPLTV_SD_AAC_T");
                }

                // A size of zero or less keeps the size read from the resource, if there was one.
                if (contentSize > 0) {
                    setContentSize(contentSize);
                }
                result = toUri();
            }
        }

        return result;
    }

    /** 
     * 接続タイムアウト設定.
     *
     * @param connectTimeout 接続タイムアウト (msec)
     */
    void setConnectTimeout(int connectTimeout){
        this.connectTimeout = Integer.toString(connectTimeout);
    }

    /**
     * 再生時間.
     * 
     * @param duration 再生時間 (msec)
     */
    void setDuration(long duration) {
        this.duration = Long.toString(duration);
    }

    /**
     * リソースURI変更.
     * 
     * @param uri
     */
    void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Protocol Infoの3つ目のフィールド.
     * nullが設定された場合は無効.
     * 
     * @param mimeType MIMEタイプ
     */
    void setMimeType(String mimeType) {
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Protocol InfoのOP-aparamの状態.
     * 
     * @param opAval OPaparamの状態
     */
    void setOpAval(boolean opAval) {
        this.opAval = (true == opAval ? "1" : "0");
    }

    /**
     * URI取得.
     * 
     * @return リソースURI
     */
    Uri getUri() {
        return uri;
    }

    /** 
     * ストールタイムアウト設定.
     *
     * @param stalledTimeout ストールタイムアウト (msec)
     */
    void setStalledTimeout(int stalledTimeout){
        this.stalledTimeout = Integer.toString(stalledTimeout);
    }

    /**
     * コンテンツサイズ.
     * @param contentSize コンテンツサイズ (byte単位)
     */
    void setContentSize(long contentSize) {
        this.contentSize = Long.toString(contentSize);
    }

    /**
     * Flagsパラメータ (21byte HEX文字列).
     * nullが設定された場合は無効.
     * 
     * @param flags Flagsパラメータ
     */
    void setFlags(String flags) {
        if (flags != null) {
            this.flags = flags;
        }
    }

    /**
     * Protocol InfoのOP-bparamの状態.
     * 
     * @param opBval OPbparamの状態
     */
    void setOpBval(boolean opBval) {
        this.opBval = (true == opBval ? "1" : "0");
    }

    /**
     * DTCP beforeEncryptionSize.
     * @param cleartextSize コンテンツサイズ (byte単位)
     */
    void setCleartextSize(long cleartextSize) {
        this.cleartextSize = Long.toString(cleartextSize);
    }

    /**
     * Protocol Infoの4つ目のフィールドのPNパラメータ または DTV_MVP_PN.
     * 
     * @param pnParam パラメータ
     */
    void setPnParam(String pnParam) {
        this.pnParam = pnParam;
    }

    /**
     * ビットレート. 数値でない場合は無視.
     */
    void setBitrate(String bitrate) {
        // Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
        // in both cases the previous value stays; for example, 1500000 is kept and 1.5M is
        // ignored.
        try{
            Long.parseLong(bitrate);
            this.bitrate = bitrate;
        } catch (NumberFormatException ex) {
           ; 
        }
    }

    /**
     * ネットワークＩＦ指定.
     */
    void setNiName(String niName) {
        this.niName = niName;
    }

    /**
     * DTCP1HOST指定.
     */
    void setDtcp1Host(String dtcp1Host) {
        // useDtcp is set only here and in setDtcp1Port, and passing null never clears it.
        this.dtcp1Host = dtcp1Host;
        if (dtcp1Host != null) {
            useDtcp = true;
        }
    }

    /**
     * DTCP1PORT指定.
     */
    void setDtcp1Port(String dtcp1Port) {
        this.dtcp1Port = dtcp1Port;
        if (dtcp1Port != null) {
            useDtcp = true;
        }
    }

    /**
     * Unlike the host and port setters, this one leaves useDtcp as it was.
     */
    void setDtcp1RaPort(String dtcp1RaPort) {
        this.dtcp1RaPort = dtcp1RaPort;
    }

    /**
     * CM寄託用UDN.
     */
    void setUdn(String udn) {
        this.udn = udn;
    }

    void setRaHost(String raHost) {
        this.raHost = raHost;
    }

    void setRaPort(String raPort) {
        this.raPort = raPort;
    }

    /** 
     * パケットタイプ設定.
     *
     */
    void setSocketType(String socketType){
        this.socketType = socketType;
    }

    /**
     * ローカルポート.
     */
    void setSrcLocalPort(String srcLocalPort) {
        this.srcLocalPort = srcLocalPort;
    }

    /**
     * ＤＴＣＰローカルポート.
     */
    void setSrcLocalDtcpPort(String srcLocalDtcpPort) {
        this.srcLocalDtcpPort = srcLocalDtcpPort;
    }

    /**
     * DB path.
     */
    void setCcmDbPath(String ccmDbPath) {
        this.ccmDbPath = ccmDbPath;
    }
}
