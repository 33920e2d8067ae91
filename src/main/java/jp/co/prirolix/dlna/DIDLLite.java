/*
 * Wraps a DIDL-Lite metadata string as a DOM document so callers can read and edit the child
 * elements and attributes of the first item or container under the root, and manage the namespace
 * declarations on the root. The raw text in m_metaData and the parsed m_doc live side by side.
 * Most accessors parse m_metaData lazily when m_doc is null, edits set m_renewFlag, and
 * getMetaData reserializes the root back into m_metaData only while that flag is set, then strips
 * any XML declaration. Boolean flags record which known prefixes (dc, upnp, dlna, dtcp, arib, aml)
 * are declared on the root; they are set from parsed attributes and by addNameSpace, and cleared
 * by removeNameSpace. Most methods that touch m_doc or m_metaData synchronize on the instance, and
 * Parcelable support carries only the serialized string plus flags, so a restored object reparses
 * on first use.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.prirolix.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * <DIDL-Lite>要素をオブジェクトとして扱います。
 *
 */
class DIDLLite implements Parcelable {

	/**
	 * Opening tags and whole empty frames with growing sets of namespace declarations; the default
	 * xmlns is present in every variant, so each passes the constructor's required-xmlns check.
	 */
	public static final String DIDL_SIMPLE_FRAME_HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
	public static final String DIDL_UPNP_FRAME_HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
	/**
	 * Used by the int constructor; the space between the tags parses to a whitespace text node,
	 * which is why every container search below skips non-element children.
	 */
	public static final String DIDL_DEFAULT_FRAME = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"> </DIDL-Lite>";
	public static final String DIDL_DEFAULT_FRAME_HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\">";
	public static final String DIDL_DEFAULT_FULL_FRAME = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\"> </DIDL-Lite>";
	/**
	 * Scratch frame for getTagEx: its empty item gives addElement a container to append into, so a
	 * single element can be serialized on its own.
	 */
	public static final String DIDL_DEFAULT_FULL_ITEM_FRAME = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" xmlns:dtcp=\"urn:schemas-dtcp-or-jp:elements-1-0/\" xmlns:aml=\"urn:schemas-alpha-media-link-net:device-1-0/\"><item></item></DIDL-Lite>";
	public static final String DIDL_DEFAULT_FRAME_TAIL = "</DIDL-Lite>";
	public static final String DIDL_TRUE = "1";
	public static final String DIDL_FALSE = "0";
	public static final String DIDL_TRUE_STRING = "true";
	public static final String DIDL_FALSE_STRING = "false";
	/**
	 * Text pieces used by getTag and getTagEx to build and split tag strings, e.g. "<" + "res" and
	 * "</" + "item" + ">".
	 */
	public final static String DIDL_E = ">";
	public final static String DIDL_START_S = "<";
	public final static String DIDL_END_S = "</";
	public final static String DIDL_OBJECT_CONTAINER = "container";
	public final static String DIDL_OBJECT_ITEM = "item";
	public final static String DIDL_ATRIBUTE_DELIMITER = "@";
	public final static String NAMESPACE_PREFIX = "xmlns:";
	public final static String NAMESPACE_XMLNS_URL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	public final static String NAMESPACE_UPNP = "upnp";
	public static final String NAMESPACE_UPNP_URL = "urn:schemas-upnp-org:metadata-1-0/upnp/";
	public final static String NAMESPACE_DC = "dc";
	public final static String NAMESPACE_DC_URL = "http://purl.org/dc/elements/1.1/";
	public final static String NAMESPACE_DLNA = "dlna";
	public final static String NAMESPACE_DLNA_URL = "urn:schemas-dlna-org:metadata-1-0/";
	public final static String NAMESPACE_ARIB = "arib";
	public final static String NAMESPACE_ARIB_URL = "urn:schemas-arib-or-jp:elements-1-0/";
	public final static String NAMESPACE_DTCP = "dtcp";
	public final static String NAMESPACE_DTCP_URL = "urn:schemas-dtcp-or-jp:elements-1-0/";
	public final static String NAMESPACE_AML = "aml";
	public final static String NAMESPACE_AML_URL = "urn:schemas-alpha-media-link-net:device-1-0/";

	/**
	 * Tag name that getResTag looks up among the children of the item/container.
	 */
	private static final String RES_TAG_NAME = "res";
	private static final long serialVersionUID = 6626619266748859800L;
	/**
	 * True while m_doc holds changes not yet written to m_metaData; getMetaData reserializes only
	 * when it is set and clears it afterwards.
	 */
	private boolean m_renewFlag = false;
	/**
	 * Each flag records whether the matching xmlns:prefix declaration was seen on the root or
	 * added through addNameSpace; checkNameSpace only ever sets them, and removeNameSpace clears
	 * them.
	 */
	private boolean m_dcNSFlag = false;
	private boolean m_upnpNSFlag = false;
	private boolean m_dlnaNSFlag = false;
	private boolean m_dtcpNSFlag = false;
	private boolean m_aribNSFlag = false;
	private boolean m_amlNSFlag = false;
	/**
	 * Last known text form of the metadata; it may be stale while m_renewFlag is true, and it is
	 * null after the int constructor until getMetaData serializes.
	 */
	private String m_metaData;
	/**
	 * Parsed form; it stays null after the non-positive constructor and after Parcel restore,
	 * until the first accessor parses m_metaData.
	 */
	private Document m_doc = null;
	
	/**
	 * Rebuilds instances through the private Parcel constructor, which reads the fields back in
	 * the order writeToParcel wrote them.
	 */
	public final static Parcelable.Creator<DIDLLite> CREATOR = new Parcelable.Creator<DIDLLite>() {
		@Override
		public DIDLLite createFromParcel(Parcel source) {
			return new DIDLLite(source);
		}
		
		@Override
		public DIDLLite[] newArray(int size) {
			return new DIDLLite[size];
		}
		
	};
	
	/**
	 * Selects the namespace URI that setAttributeValue passes to setAttributeNS and the flag that
	 * addNameSpace or removeNameSpace touches; NS_UNKNOWN resolves the URI from the attribute's
	 * own prefix, while NS_XMLNS and NS_DEFAULT give a null URI.
	 */
	enum NameSpace_t{
		NS_XMLNS,	
		NS_DC,
		NS_UPNP,
		NS_DLNA,
		NS_DTCP,
		NS_ARIB,
		NS_AML,
		NS_UNKNOWN,
		NS_DEFAULT,
	}

	/**
	 * メタデータ文字列からオブジェクトを生成する。
	 * 
	 * @param metaData
	 * @throws DataFormatException
	 */
	public DIDLLite(String metaData) throws DataFormatException {
		// Index 0 is the required default namespace; indices 1 to 6 line up with the cases of the
		// switch below, so both must change together.
		String[] nameSpaces = {"xmlns","xmlns:dc","xmlns:upnp","xmlns:dlna","xmlns:dtcp","xmlns:arib","xmlns:aml" };

		// NameSpaceがあるかどうかをチェックする
		// また、どんなNameSpaceが存在するかもチェックする
		if(metaData == null){
			throw new IllegalArgumentException("DIDLLite: metaData is null");
		}

		// Parsing failures of every checked kind are wrapped in DataFormatException, while
		// IllegalArgumentException from createDocument is passed through unchanged.
		try {
			m_doc = createDocument(metaData);
		} catch (ParserConfigurationException e) {
			throw new DataFormatException("Exception occured: DIDLLite constructor", e);
		} catch (SAXException e) {
			throw new DataFormatException("Exception occured: DIDLLite constructor", e);
		} catch (IOException e) {
			throw new DataFormatException("Exception occured: DIDLLite constructor", e);
		} catch (FactoryConfigurationError e) {
			throw new DataFormatException("Exception occured: DIDLLite constructor", e);
		} catch (IllegalArgumentException e) {
			throw e;
		}

		// A null root is only logged here; the scan below reads attributes straight from it.
		Element rootNode = m_doc.getDocumentElement();
		if(rootNode == null){
			Logger.error("DIDLLite","getDocumentElement result is null");
		}
		
		// Example: a root declaring only xmlns and xmlns:upnp passes index 0, sets m_upnpNSFlag at
		// index 2, and skips every other index because getAttribute returns "" for absent
		// attributes.
		for(int s = 0; s < nameSpaces.length; s++){
			String attribute = rootNode.getAttribute(nameSpaces[s]);

			// getAttribute returns the empty string for a missing attribute, so a declaration with
			// an empty value is treated as missing as well.
			if("".equals(attribute)){
				// 空属性
				if(s == 0){
					// The default DIDL-Lite namespace is mandatory; without it construction fails.
					throw new DataFormatException("DIDLLite: xmlns is not exist");
				}
				continue;
			}else{
				switch(s)
				{
					case 1:
						m_dcNSFlag = true;
						break;
					case 2:
						m_upnpNSFlag = true;
						break;
					case 3:
						m_dlnaNSFlag = true;
						break;
					case 4:
						m_dtcpNSFlag = true;
						break;
					case 5:
						m_aribNSFlag = true;
						break;
					case 6:
						m_amlNSFlag = true;
						break;
					default:
						// Only index 0 reaches this case, and index 0 sets no flag.
						continue;
				}
			}

		}
		
		// The string is stored only after parsing and validation succeed, so the constructor
		// either throws or leaves a consistent pair of text and DOM.
		m_metaData = metaData;
	}
	
	/**
	 * <p>
	 * positive指定の場合、メタデータを解析し、<br>
	 * xmlnsが存在しない場合に例外をスローします。<br>
	 * 
	 * @param metaData
	 * @param positive
	 * @throws DataFormatException
	 */
	DIDLLite(String metaData, boolean positive) throws DataFormatException {
		// With positive false, nothing is parsed or checked: m_doc stays null and the string, even
		// null, is stored as given. The first accessor then parses it and runs checkNameSpace,
		// whose failure is only printed.
		String[] nameSpaces = {"xmlns","xmlns:dc","xmlns:upnp","xmlns:dlna","xmlns:dtcp","xmlns:arib","xmlns:aml" };

		if(positive){
			// NameSpaceがあるかどうかをチェックする
			// また、どんなNameSpaceが存在するかもチェックする
			if(metaData == null){
				throw new IllegalArgumentException("DIDLLite: metaData is null");
			}

			try {
				m_doc = createDocument(metaData);
			} catch (ParserConfigurationException e) {
				throw new DataFormatException("Exception occured: DIDLLite constructor", e);
			} catch (SAXException e) {
				throw new DataFormatException("Exception occured: DIDLLite constructor", e);
			} catch (IOException e) {
				throw new DataFormatException("Exception occured: DIDLLite constructor", e);
			} catch (FactoryConfigurationError e) {
				throw new DataFormatException("Exception occured: DIDLLite constructor", e);
			} catch (IllegalArgumentException e) {
				throw e;
			}

			Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}
			
			for(int s = 0; s < nameSpaces.length; s++){
				String attribute = rootNode.getAttribute(nameSpaces[s]);

				if("".equals(attribute)){
					// 空属性
					if(s == 0){
						throw new DataFormatException("DIDLLite: xmlns is not exist");
					}
					continue;
				}else{
					switch(s)
					{
						case 1:
							m_dcNSFlag = true;
							break;
						case 2:
							m_upnpNSFlag = true;
							break;
						case 3:
							m_dlnaNSFlag = true;
							break;
						case 4:
							m_dtcpNSFlag = true;
							break;
						case 5:
							m_aribNSFlag = true;
							break;
						case 6:
							m_amlNSFlag = true;
							break;
						default:
							continue;
					}
				}

			}

		}
		
		m_metaData = metaData;
	}
	
	/**
	 * 空のDIDL-Liteを生成し、種別に応じてitemまたはcontainerを追加する。
	 * 
	 * @param mediaMask : 1はcontainer、2～5はitem
	 */
	public DIDLLite(int mediaMask) {
		// Parse failures here are only logged; the frame is a constant, so parsing normally
		// succeeds.
		try {
			m_doc = createDocument(DIDL_DEFAULT_FRAME);
		} catch (ParserConfigurationException e) {
			Logger.error("DIDLLite", "String2Document failed : ParserConfigurationException");
		} catch (SAXException e) {
			Logger.error("DIDLLite", "String2Document failed : SAXException");
		} catch (IOException e) {
			Logger.error("DIDLLite", "String2Document failed : IOException");
		} catch (FactoryConfigurationError e) {
			Logger.error("DIDLLite", "String2Document failed : FactoryConfigurationError");
		} catch (IllegalArgumentException e) {
			Logger.error("DIDLLite", "String2Document failed : IllegalArgumentException");
		}

		// Per the documented mask, 1 appends an empty container and 2 to 5 append an empty item;
		// any other value leaves the root without an item or container.
		switch(mediaMask){
			case 1:
				createItemContainerElement(DIDL_OBJECT_CONTAINER);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				createItemContainerElement(DIDL_OBJECT_ITEM);
				break;
			default:
				break;
		}

		// m_metaData is still null at this point, so the flag forces the first getMetaData call to
		// serialize the document built here.
		m_renewFlag = true;
	}
	
	/**
	 * Reads the string followed by the renew, dc, upnp, dlna, dtcp and arib flags, in
	 * writeToParcel order; m_doc is left null and is rebuilt lazily from the string.
	 */
	private DIDLLite(Parcel source) {
		m_metaData = source.readString();
		m_renewFlag = source.readInt()==0?false:true;
		m_dcNSFlag = source.readInt()==0?false:true;
		m_upnpNSFlag = source.readInt()==0?false:true;
		m_dlnaNSFlag = source.readInt()==0?false:true;
		m_dtcpNSFlag = source.readInt()==0?false:true;
		m_aribNSFlag = source.readInt()==0?false:true;
	}

	/**
	 * Resolves a qualified name such as "dlna:profileID" to a URI: the text before the first ':'
	 * ("dlna") is matched by containment against each root attribute name in map order, so
	 * "xmlns:dlna" matches and its value is returned. A name without ':' uses the whole name as
	 * the match text.
	 */
	private String analyzeNSURI(String targetUri)
	{
    	String nameSpaceUri = null;
    	boolean resultflag = false;

    	String[] value = targetUri.split(":");
    	// Goes through getNameSpace, which parses m_doc lazily if needed and returns every
    	// attribute of the root, not only xmlns ones.
    	NamedNodeMap attributes = getNameSpace();
		
		if(attributes != null){
	        // short nameを名前指定して、保存したNamedNodeMapオブジェクトから以下のコードでNode
	        // ループしてAttrを取り出す
	        for (int i = 0; i < attributes.getLength(); i++) {
	            Node node = attributes.item(i);
	            String name = node.getNodeName();
	            if(name.indexOf(value[0]) != -1){
	            	nameSpaceUri = node.getNodeValue();
	            	resultflag = true;
	            	break;
	            }
	        }
	        // when not exist ns, name space is null 
		}

		// when name space not match,  name space is null 
		if(resultflag != true){
			nameSpaceUri = null;
		}
		
		return nameSpaceUri;

	}

	/**
	 * 
	 * @throws DataFormatException
	 */
	private void checkNameSpace() throws DataFormatException
	{
		// Same declaration scan as the constructors, run after a lazy parse; it only raises flags
		// and never lowers one already set.
		String[] nameSpaces = {"xmlns","xmlns:dc","xmlns:upnp","xmlns:dlna","xmlns:dtcp","xmlns:arib","xmlns:aml" };
		
	    Element rootNode = m_doc.getDocumentElement();
		if(rootNode == null){
			Logger.error("DIDLLite","getDocumentElement result is null");
		}
		
		for(int s = 0; s < nameSpaces.length; s++){
			String attribute = rootNode.getAttribute(nameSpaces[s]);

			if("".equals(attribute)){
				// 空属性
				if(s == 0){
					throw new DataFormatException("DIDLLite: xmlns is not exist");
				}
				continue;
			}else{
				switch(s)
				{
					case 1:
						m_dcNSFlag = true;
						break;
					case 2:
						m_upnpNSFlag = true;
						break;
					case 3:
						m_dlnaNSFlag = true;
						break;
					case 4:
						m_dtcpNSFlag = true;
						break;
					case 5:
						m_aribNSFlag = true;
						break;
					case 6:
						m_amlNSFlag = true;
						break;
					default:
						continue;
				}
			}

		}

	}

	/**
	 * 
	 * @param metaData
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws FactoryConfigurationError
	 * @throws IllegalArgumentException
	 */
	static Document createDocument(String metaData)
	throws ParserConfigurationException, SAXException, IOException, FactoryConfigurationError, IllegalArgumentException
	{
		// Builds a fresh namespace-aware DOM from the string; a null string throws
		// IllegalArgumentException before any parser is created.
		Document doc = null;
		
		// for XML Parse
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		InputStream is = null;

		if(metaData == null){
			throw new IllegalArgumentException("createDocument: metaData is null");
		}
		
		factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps prefixes and namespace URIs on the parsed nodes, which
		// setAttributeNS and qualified-name matching rely on.
		factory.setNamespaceAware(true);
		// If the parser rejects either feature, parsing goes ahead with its defaults instead of
		// failing.
		try {
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 未対応のパーサではそのまま続行する
		}
		builder = factory.newDocumentBuilder();
		is = new ByteArrayInputStream(metaData.getBytes());
		// The string is turned into bytes with the platform default charset before parsing.
		doc = builder.parse(is);
		// normalize merges adjacent text nodes, so getValue and setValue see an element's text as
		// a single first child.
		doc.normalize();
		
		return doc;
	}
	
	/**
	 * ルート要素の直下にitemまたはcontainer要素を追加する。
	 * 
	 * @param objectStr
	 */
	private void createItemContainerElement(String objectStr)
	{
		// 基点となるItemオブジェクトを生成する
		// add Item element
		Element aItem = m_doc.createElement(objectStr);
		// The new element is created without a namespace and appended after any existing children,
		// such as the whitespace text node of the default frame.
		Element rootNode = m_doc.getDocumentElement();
		rootNode.appendChild(aItem);
	}

	/**
	 * 
	 * @return
	 * @throws TransformerException 
	 */
	private String documentToString(Element node) throws TransformerException
	{
		// Serializes the given element with an identity Transformer; a null element gives null.
		// Any XML declaration the transformer emits is later removed by formDIDLLite.
		if(node == null){
			return null;
		}
		
	    StringWriter buffer = new StringWriter();
	    StreamResult result = new StreamResult(buffer);

		DOMSource source;
		Transformer transformer;

		// Source of Document
		source = new DOMSource(node);

		TransformerFactory factory = null;
		factory = TransformerFactory.newInstance();
		transformer = factory.newTransformer();
		transformer.transform(source, result);

		return buffer.toString();
	}
	
	/**
	 * XML宣言があれば取り除く。
	 */
	private void formDIDLLite()
	{
		// Drops everything up to and including the first '>' when "<?xml" appears anywhere; e.g.
		// "<?xml version=\"1.0\"?><DIDL-Lite ...>" keeps the text starting at "<DIDL-Lite".
		String[] frags = null;

		if(m_metaData != null){
			if(m_metaData.indexOf("<?xml") != -1){
				frags = m_metaData.split(DIDL_E, 2);
				m_metaData = frags[1];
			}
		}
	}

	/**
	 * 
	 * @param node
	 * @param targetAttribute
	 * @throws IllegalArgumentException
	 */
	static String getAttributeValue(Node node, String targetAttribute) {
		// Looks the attribute up by its qualified name, e.g. "dlna:profileID". Returns null when
		// the node has no attribute map (non-element nodes) or lacks the attribute; null arguments
		// throw.
		String value = null;
		Node attribute = null;

		if(node == null || targetAttribute == null) {
			throw new IllegalArgumentException("getAttributeValue: node or targetAttribute is null");
		}

		NamedNodeMap attributes = node.getAttributes();

		if (attributes != null) {
            attribute = attributes.getNamedItem(targetAttribute);

			if(attribute != null){
				value = attribute.getNodeValue();
			}
		}
		
		return value;
	}

	/**
	 * 
	 * @param elem
	 * @param targetAttribute
	 * @param value
	 * @param nsType
	 * @throws IllegalArgumentException
	 */
	private void setAttributeValue(Element elem, String targetAttribute, String value, NameSpace_t nsType) {
		// Null arguments throw IllegalArgumentException before any change is made.
		if(elem == null || targetAttribute == null){
			throw new IllegalArgumentException("setAttributeValue: node or targetAttribute is null");
		}

		// Picks the namespace URI for setAttributeNS from nsType; NS_UNKNOWN looks the prefix up
		// among the root's declarations and yields null if none matches.
		String namespaceUri = null;
		switch(nsType){
			case NS_XMLNS:
				break;
			case NS_UPNP:
				namespaceUri = NAMESPACE_UPNP_URL;
				break;
			case NS_DC:
				namespaceUri = NAMESPACE_DC_URL;
				break;
			case NS_DLNA:
				namespaceUri = NAMESPACE_DLNA_URL;
				break;
			case NS_ARIB:
				namespaceUri = NAMESPACE_ARIB_URL;
				break;
			case NS_DTCP:
				namespaceUri = NAMESPACE_DTCP_URL;
				break;
			case NS_AML:
				namespaceUri = NAMESPACE_AML_URL;
				break;
			case NS_UNKNOWN:
				namespaceUri = analyzeNSURI(targetAttribute);
				break;
			case NS_DEFAULT:
				// NOP namespaceUri = null
				break;
			default:
		}
		
		// A null value removes the attribute by its plain name, with no namespace lookup.
		if(value == null){
			// remove attribute
			elem.removeAttribute(targetAttribute);
		}else{
			// targetAttribute is passed as the qualified name, so a prefixed name is stored
			// together with the URI chosen above.
			elem.setAttributeNS(namespaceUri, targetAttribute, value);
		}
	
	}
	
	/**
	 * 
	 * @param tag
	 * @throws IllegalArgumentException
	 */
	public void addElement(Element tag) {
		
		// Locks the instance so the lazy parse and the append cannot interleave with other readers
		// or writers.
		synchronized(this) {
			if(tag == null){
				throw new IllegalArgumentException("addElement: tag is null");
			}
			
			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				// Lazily parses the stored string; any failure, including a null string, becomes
				// an unchecked RuntimeException.
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: addElement createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: addElement createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: addElement createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: addElement createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: addElement createDocument", e);
				}

				try{
					// A missing default namespace is only printed here, so the method goes on
					// working with the document.
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}
			
			// The first element child of the root is taken as the item/container; leading
			// whitespace text nodes are stepped over.
			Node container = rootNode.getFirstChild();
			while(container != null)
			{
				if(container.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
				try{
					container = container.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					container = null;
				}
			}

			if(container == null){
				Logger.error("DIDLLite","item/container is not exist");
			}

			// A node that belongs to another Document cannot be appended directly under DOM rules,
			// so a deep copy owned by m_doc is made first.
			Node firstChild = m_doc.importNode(tag, true);
			
			// Only element nodes are appended and mark the document changed; every other node type
			// is ignored and leaves m_renewFlag as it was.
			switch(firstChild.getNodeType()){
				case Node.ELEMENT_NODE:
					Element aTag = (Element)firstChild;
					container.appendChild(aTag);
					m_renewFlag = true;
					break;
				case Node.ENTITY_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ATTRIBUTE_NODE:
				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
		            break;
				default:
					break;
			}
		}

	}
	
	/**
	 * 与えられたDIDL-Lite文字列の最初のitem/containerを追加する。
	 * 
	 * @param metaData
	 * @throws DataFormatException
	 */
	public void addElementNS(String metaData) throws DataFormatException {
		
		// Parses the given DIDL-Lite separately and hands its first item/container element to
		// addElement, which copies that whole element under this document's own first
		// item/container. For example, a string holding one item yields that item nested inside
		// the local item. Every failure, including from createDocument, surfaces as
		// DataFormatException, and a null string throws IllegalArgumentException.
		Document doc = null;
		Element tag;
		if(metaData == null){
			throw new IllegalArgumentException("addElement: tag is null");
		}

		try {
			doc = createDocument(metaData);
		} catch (ParserConfigurationException e) {
			throw new DataFormatException("no root node: given XML is invalid format.", e);
		} catch (SAXException e) {
			throw new DataFormatException("no root node: given XML is invalid format.", e);
		} catch (IOException e) {
			throw new DataFormatException("no root node: given XML is invalid format.", e);
		} catch (FactoryConfigurationError e) {
			throw new DataFormatException("no root node: given XML is invalid format.", e);
		} catch (IllegalArgumentException e) {
			throw new DataFormatException("no root node: given XML is invalid format.", e);
		}

	    Element rootNode = doc.getDocumentElement();
		Node container = rootNode.getFirstChild();
		while(container != null)
		{
			if(container.getNodeType() == Node.ELEMENT_NODE)
			{
				break;
			}
			try{
				container = container.getNextSibling();
			}catch(IndexOutOfBoundsException e){
				container = null;
			}
		}

		// A root with no element child has nothing to copy and is rejected.
		if(container == null){
			throw new DataFormatException("no item/container: given XML is invalid format.");
		}

		tag = (Element)container;

		addElement(tag);

	}
	
	/**
	 * <p>
	 * 名前空間を追加する。
	 * 
	 * @param prefix : 名前空間のプリフィックス
	 * @param namespace : 名前空間
	 */
	public void addNameSpace(String prefix, String namespace) {

		// Declares xmlns:prefix on the root with a plain setAttribute. An existing declaration for
		// the prefix throws IllegalStateException, and null arguments throw
		// IllegalArgumentException.
		boolean resultflag = false;
		int nsIndex = 0;
		// The order here fixes the switch cases below (dc is 0, aml is 5), unlike the
		// constructors' arrays, which begin with plain xmlns.
		String[] nsPrefix = {"dc","upnp","dlna","dtcp","arib","aml" };

		synchronized(this) {
			
			if(prefix == null || namespace == null){
				throw new IllegalArgumentException("addNameSpace: tag is null");
			}
			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: addNameSpace createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: addNameSpace createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: addNameSpace createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: addNameSpace createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: addNameSpace createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}
			
			String nsStr = NAMESPACE_PREFIX + prefix;
			String attribute = rootNode.getAttribute(nsStr);
	
			// getAttribute yields "" when the declaration is absent, so any non-empty value means
			// the prefix is already declared.
			if(!"".equals(attribute)){
				throw new IllegalStateException("addNameSpace: tag is duplicate");
			}

			// The document is marked changed before the prefix lookup, so an unknown prefix is
			// still declared and serialized, just without a flag.
			rootNode.setAttribute( nsStr, namespace);
			m_renewFlag = true;
			for(nsIndex = 0;nsIndex < nsPrefix.length;nsIndex++){
				if(prefix.compareTo(nsPrefix[nsIndex]) == 0){
					// ヒットした
					resultflag = true;
					break;
				}
			}

			if(resultflag == false){
				// 既知のプリフィックスでなければフラグは更新しない
				return;
			}

			// Example: prefix "dlna" stops the loop at index 2, so m_dlnaNSFlag is set.
			switch(nsIndex){
				case 0:
					m_dcNSFlag = true;
					break;
				case 1:
					m_upnpNSFlag = true;
					break;
				case 2:
					m_dlnaNSFlag = true;
					break;
				case 3:
					m_dtcpNSFlag = true;
					break;
				case 4:
					m_aribNSFlag = true;
					break;
				case 5:
					m_amlNSFlag = true;
					break;
				default:
				break;
			}
		}

	}
	
	/**
	 * <p>
	 * 名前空間を追加する。
	 * 
	 * @param nsType
	 */
	public void addNameSpace(NameSpace_t nsType) {
		
		// The flag is checked first and the string overload checks the attribute itself, so either
		// source of a duplicate throws IllegalStateException. NS_XMLNS always throws as a
		// duplicate, and NS_UNKNOWN or NS_DEFAULT throws IllegalArgumentException.
		switch(nsType){
			case NS_DC:
				if(m_dcNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("dc", NAMESPACE_DC_URL);
				m_dcNSFlag = true;
				break;
			case NS_UPNP:
				if(m_upnpNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("upnp", NAMESPACE_UPNP_URL);
				m_upnpNSFlag = true;
				break;
			case NS_DLNA:
				if(m_dlnaNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("dlna", NAMESPACE_DLNA_URL);
				m_dlnaNSFlag = true;
				break;
			case NS_ARIB:
				if(m_aribNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("arib", NAMESPACE_ARIB_URL);
				m_aribNSFlag = true;
				break;
			case NS_DTCP:
				if(m_dtcpNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("dtcp", NAMESPACE_DTCP_URL);
				m_dtcpNSFlag = true;
				break;
			case NS_AML:
				if(m_amlNSFlag == true){
					throw new IllegalStateException("addNameSpace　: tag is duplicate");
				}
				addNameSpace("aml", NAMESPACE_AML_URL);
				m_amlNSFlag = true;
				break;
			case NS_XMLNS:
				throw new IllegalStateException("addNameSpace　: tag is duplicate");
			default:
				throw new IllegalArgumentException("addNameSpace　: invalid argument");
		}

	}
	
	/**
	 * 
	 * @param tagName
	 * @param count
	 */
	public Element getElement(String tagName, int count) {
		// Returns the count-th direct child, counting from 0, of the first item/container whose
		// node name equals tagName, compared with the prefix, e.g. "upnp:class". Example: with
		// children dc:title, res and res, getElement("res", 1) gives the second res. A negative or
		// too-large count returns null.
		synchronized(this) {
			Element tagElement = null;
			int nodeIndex = 0;
			
			if(tagName == null){
				throw new IllegalArgumentException("name is null");
			}

			// Null and empty names are rejected before any parse is attempted.
			if( "".equals(tagName)){
				throw new IllegalArgumentException("name is empty");
			}

			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: getElement createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: getElement createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: getElement createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: getElement createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: getElement createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}

			Node container = rootNode.getFirstChild();
			while(container != null)
			{
				if(container.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
				try{
					container = container.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					container = null;
				}
			}

			// With no item/container there is nothing to search, so null is returned after
			// logging.
			if(container == null){
				Logger.error("DIDLLite","item/container is not exist");
				return null;
			}

			Node nextNode = container.getFirstChild();
			while (nextNode != null) {
				String nodeName = nextNode.getNodeName();
				
				if (tagName.equals(nodeName)) 
				{
					if (nodeIndex == count) 
					{
						// A match that is not an element ends the search with null instead of
						// going on to later siblings.
						if(nextNode.getNodeType() == Node.ELEMENT_NODE){
							tagElement = (Element)nextNode; 
							break;
						}else{
							// error
							tagElement = null;
							break;
						}
					}
					nodeIndex++;
				}
				try{
					nextNode = nextNode.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					nextNode = null;
				}
			}

			return tagElement;
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws RuntimeException 
	 */
	public String getMetaData() {
		
		// Returns the stored text unchanged unless m_renewFlag is set; in that case the root is
		// reserialized first and any XML declaration is removed, so the result always starts at
		// the DIDL-Lite element.
		synchronized(this) {
			if(m_renewFlag == true){
				// 既存NameSpaceを取得する場合、生成する
				if(m_doc == null){
					try {
						m_doc = createDocument(m_metaData);
					} catch (ParserConfigurationException e) {
						throw new RuntimeException("Exception occured: addElement createDocument", e);
					} catch (SAXException e) {
						throw new RuntimeException("Exception occured: addElement createDocument", e);
					} catch (IOException e) {
						throw new RuntimeException("Exception occured: addElement createDocument", e);
					} catch (FactoryConfigurationError e) {
						throw new RuntimeException("Exception occured: addElement createDocument", e);
					} catch (IllegalArgumentException e) {
						throw new RuntimeException("Exception occured: addElement createDocument", e);
					}

					try{
						checkNameSpace();
					}catch(DataFormatException e){
						e.printStackTrace();
					}

				}

			    // Serializes the whole root element, carrying every edit made to m_doc since the
			    // last call.
			    Element rootNode = m_doc.getDocumentElement();
				try {
					m_metaData = documentToString(rootNode);
				} catch (TransformerConfigurationException e) {
					throw new RuntimeException("Exception occured: DIDLLite documentToString", e);
				} catch (TransformerException e) {
					throw new RuntimeException("Exception occured: DIDLLite documentToString", e);
				}
				// The flag is cleared only after serialization succeeds; a transformer failure
				// leaves it set and throws RuntimeException.
				m_renewFlag = false;
				formDIDLLite();
			}
			
			return m_metaData;
		}
	}
	
	/**
	 * <p>
	 * 名前空間集合を取得する。
	 * 
	 * @return NamedNodeMap : 名前空間集合
	 */
	NamedNodeMap getNameSpace() {

		// Returns the DOM attribute map of the root, which per DOM is a live view reflecting later
		// changes. It holds all root attributes, not only namespace declarations.
		synchronized(this) {
			
			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: getNameSpace createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: getNameSpace createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: getNameSpace createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: getNameSpace createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: getNameSpace createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}

			return rootNode.getAttributes();
		}

	}
	
	/**
	 * count番目のres要素を文字列で取得する。
	 * 
	 * @param count
	 */
	public String getResTag(int count) {

		// Same as getTagEx with the tag name "res".
		return getTagEx(RES_TAG_NAME, count);
		
	}

	/**
	 * Builds the count-th matching child's text by hand: the tag name as given, each attribute
	 * with &, <, > and " escaped, and the first child's node value with &, <, > escaped. "&" is
	 * replaced first so the ampersands of the entities added later are not escaped twice. Example:
	 * res with protocolInfo "a&b" and text "v1" gives <res protocolInfo="a&amp;b">v1</res>. If the
	 * first child is an element, its node value is null and no content is written.
	 */
	@Deprecated
	String getTag(String tagName, int count) {

		synchronized(this) {

			StringBuilder tagStrBuf = null;
			String result = null;
			int nodeIndex = 0;

			if(tagName == null ){
				throw new IllegalArgumentException();
			}

			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: getResTag createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: getResTag createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: getResTag createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: getResTag createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: getResTag createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			// Unlike the other accessors, a missing root or item/container throws here instead of
			// being logged.
			if(rootNode == null){
				// 例外発生
				throw new RuntimeException("no root node: given XML is invalid format.");
			}

			Node container = rootNode.getFirstChild();
			while(container != null)
			{
				if(container.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
				try{
					container = container.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					container = null;
				}
			}

			if(container == null){
				// 例外発生
				throw new RuntimeException("no item/container: given XML is invalid format.");
				
			}

			Node nextNode = container.getFirstChild();

			while (nextNode != null) {
				String nodeName = nextNode.getNodeName();
				
				if (tagName.equals(nodeName)) {
					if (nodeIndex == count) {
						tagStrBuf = new StringBuilder(DIDL_START_S+tagName);

						// add attribute
						NamedNodeMap attributes = nextNode.getAttributes();

						if (attributes != null) {
				            for (int i = 0; i < attributes.getLength(); i++) {
				                Node node = attributes.item(i);
				                String attrName = node.getNodeName();
				                String attrValue = node.getNodeValue();
				                
				                if((attrValue != null) && (attrName != null) && !"".equals(attrName)){
					                tagStrBuf.append(' ')
				    	                	.append(attrName)
				    	                	.append("=\"")
				    	                	.append(attrValue.replaceAll("&", "&amp;")
										.replaceAll("<", "&lt;")
										.replaceAll(">", "&gt;")
										.replaceAll("\"", "&quot;"))
				    	                	.append('"');
				                }
				            }
				        }

						tagStrBuf.append(DIDL_E);

						// add content
						Node content = nextNode.getFirstChild();
						if(content != null){
							String valueAttr = content.getNodeValue();
							if(valueAttr != null){
								tagStrBuf.append(valueAttr.replaceAll("&", "&amp;")
									.replaceAll("<", "&lt;")
									.replaceAll(">", "&gt;"));
							}
						}
						
						tagStrBuf.append(DIDL_END_S+tagName+DIDL_E);
						result = tagStrBuf.toString();
						break;
					}
					nodeIndex++;
				}
				try{
					nextNode = nextNode.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					nextNode = null;
				}
			}

			return result;
		}

	}
	
	/**
	 * 
	 * @param tagName
	 * @param count
	 * @return
	 */
	String getTagEx(String tagName, int count) {

		// Produces the markup of the count-th matching child by copying it into a scratch DIDLLite
		// built from the full item frame, serializing that copy, and cutting from "<"+tagName to
		// "</item>". Example for "res": "...<item><res a=\"1\">v</res></item></DIDL-Lite>" splits
		// on "<res" into two parts, the tail splits at "</item>", and the result is "<res
		// a=\"1\">v</res>". Returns null when no such element exists.
		synchronized(this) {

			String result = null;
			Element tagElement = null;
			
			tagElement = getElement(tagName, count);

			if(tagElement != null){
				DIDLLite didl = null;
				try
				{
					// DIDL要素名略
	            	didl = new DIDLLite(DIDLLite.DIDL_DEFAULT_FULL_ITEM_FRAME);
				}
				catch (DataFormatException e)
				{
				}
				// addElement sets the scratch object's renew flag, so the following getMetaData
				// serializes the copied element instead of returning the frame text.
				didl.addElement(tagElement);

				String itemTag = didl.getMetaData();

				String startTag = DIDLLite.DIDL_START_S+tagName;

				// DIDLFlagment No1
				String[] fragment1 = itemTag.split(startTag);

				// Exactly one occurrence of "<"+tagName must appear in the serialized scratch
				// text; any other count throws IllegalArgumentException.
				if(fragment1.length != 2){
					throw new IllegalArgumentException("Exception occured: invalid tag");
				}

				// DIDLFlagment No2
				String[] fragment2 = fragment1[1].split(DIDLLite.DIDL_END_S+DIDLLite.DIDL_OBJECT_ITEM+DIDLLite.DIDL_E);

				// DIDLFlagment No3
				result = startTag + fragment2[0];

			}
			
			return result;
		}

	}
	
	/**
	 * 
	 * @param name
	 * @param count
	 * @return
	 */
	public String getValue(String name, int count) {
		// Reads one value selected by name: "tag" gives the text of the count-th direct child
		// named tag, "tag@attr" gives that child's attribute, and "@attr" gives an attribute of
		// the item/container itself. Example: getValue("res@size", 0) reads size on the first res.
		// A missing match returns null, and a null or empty name throws.
		synchronized(this) {
			Node tagNode = null;
			String value = null;
			int nodeIndex = 0;
			int gettedListItem = 0;
			String[] frags;

			if(name == null){
				throw new IllegalArgumentException("name is null");
			}

			if( "".equals(name)){
				throw new IllegalArgumentException("name is empty");
			}

			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: getValue createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: getValue createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: getValue createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: getValue createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: getValue createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}

			Node container = rootNode.getFirstChild();
			while(container != null)
			{
				if(container.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
				try{
					container = container.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					container = null;
				}
			}

			if(container == null){
				Logger.error("DIDLLite","item/container is not exist");
				return null;
			}

			// The limit of 2 splits only at the first "@", so "a@b@c" becomes "a" and "b@c".
			frags = name.split(DIDL_ATRIBUTE_DELIMITER, 2);

			if(frags.length == 2){
				if(frags[0].equals("")){
					// item/container自身の属性
					if(gettedListItem == count){
						value =getAttributeValue(container, frags[1]);
					}
					return value;
				}
			}else if(frags.length ==1){
			}else{
				throw new IllegalArgumentException("name format is invalid");
			}

			Node nextNode = container.getFirstChild();
			
			while (nextNode != null) {
				String nodeName = nextNode.getNodeName();
				
				// Compared against the qualified node name, so a prefixed tag must be given with
				// its prefix, e.g. "dc:title".
				if (frags[0].equals(nodeName)) 
				{
					if (nodeIndex == count) 
					{
						if(frags.length == 2){
							value =getAttributeValue(nextNode, frags[1]);
						}else if(frags.length ==1){
							// tagNode value(String)
							tagNode = nextNode.getFirstChild();
							if(tagNode != null){
								value = tagNode.getNodeValue();
							}
						}else{
							// must not be here
							throw new IllegalArgumentException("name format is invalid");
						}
						break;
					}
					nodeIndex++;
				}
				try{
					nextNode = nextNode.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					nextNode = null;
				}
			}

			return value;
		}

	}
	
	/**
	 * These getters report the recorded flags and do not re-read the root's declarations.
	 */
	boolean isAmlNameSpace(){
		return m_amlNSFlag;
	}

	boolean isAribNameSpace(){
		return m_aribNSFlag;
	}
	
	boolean isDcNameSpace(){
		return m_dcNSFlag;
	}
	
	boolean isDlnaNameSpace(){
		return m_dlnaNSFlag;
	}
	
	boolean isDtcpNameSpace(){
		return m_dtcpNSFlag;
	}
	
	boolean isUpnpNameSpace(){
		return m_upnpNSFlag;
	}

	/**
	 * <p>
	 * 名前空間を削除する。
	 * 
	 * @param nsType : 削除する名前空間の種別
	 */
	public void removeNameSpace(NameSpace_t nsType) {
		// Maps the type to its prefix; NS_XMLNS, NS_UNKNOWN and any other value leave the URI null
		// and are rejected before the lock is taken.
		String namespaceUri = null;
		String nsPrefix = null;
		
		switch(nsType){
			case NS_DC:
				nsPrefix = "dc";
				namespaceUri = NAMESPACE_DC_URL;
				break;
			case NS_UPNP:
				nsPrefix = "upnp";
				namespaceUri = NAMESPACE_UPNP_URL;
				break;
			case NS_DLNA:
				nsPrefix = "dlna";
				namespaceUri = NAMESPACE_DLNA_URL;
				break;
			case NS_ARIB:
				nsPrefix = "arib";
				namespaceUri = NAMESPACE_ARIB_URL;
				break;
			case NS_DTCP:
				nsPrefix = "dtcp";
				namespaceUri = NAMESPACE_DTCP_URL;
				break;
			case NS_AML:
				nsPrefix = "aml";
				namespaceUri = NAMESPACE_AML_URL;
				break;
			case NS_XMLNS:
				nsPrefix = null;
				namespaceUri = null;
				break;
			case NS_UNKNOWN:
				nsPrefix = null;
				namespaceUri = null;
				break;
			default:
				nsPrefix = null;
				namespaceUri = null;
				break;
		}

	    if(namespaceUri == null){
			throw new IllegalArgumentException("removeNameSpace : namespace is invalid");
	    }

		synchronized(this) {
			
			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: removeNameSpace createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: removeNameSpace createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: removeNameSpace createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: removeNameSpace createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: removeNameSpace createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}
			
			// Example: NS_DC builds "xmlns:dc", the attribute that addNameSpace writes for the dc
			// prefix.
			String nsStr = NAMESPACE_PREFIX + nsPrefix;
			String attribute = rootNode.getAttribute(nsStr);
	
			// Removing an undeclared prefix throws IllegalStateException and leaves both the flags
			// and the document untouched.
			if(attribute == null || "".equals(attribute)){
				throw new IllegalStateException("removeNameSpace: tag is not exist");
			}

			// delete namespace
			rootNode.removeAttribute( nsStr);
			// The flag is lowered only after the declaration has been removed from the root, so
			// flag and attribute change together.
			switch(nsType){
				case NS_DC:
					m_dcNSFlag = false;
					break;
				case NS_UPNP:
					m_upnpNSFlag = false;
					break;
				case NS_DLNA:
					m_dlnaNSFlag = false;
					break;
				case NS_ARIB:
					m_aribNSFlag = false;
					break;
				case NS_DTCP:
					m_dtcpNSFlag = false;
					break;
				case NS_AML:
					m_amlNSFlag = false;
					break;
				default:
					break;
			}
		       
			// update m_doc.
			m_renewFlag = true;
		}

	}
	
	/**
	 * 
	 * @param name
	 * @param value
	 * @param count
	 * @param nsType
	 * @throws IllegalArgumentException
	 */
	public void setValue(String name, String value, int count, NameSpace_t nsType) {
		// Writes one value selected by name, in the same forms as getValue, and marks the document
		// changed. A null value removes the attribute, or removes the count-th element for a plain
		// tag name. Null or empty names throw, and a request that matches nothing ends in
		// IllegalArgumentException.
		synchronized(this) {
			Node tagNode = null;
			int nodeIndex = 0;
			String[] frags;
			
			if(name == null){
				throw new IllegalArgumentException("name is null");
			}

			if( "".equals(name)){
				throw new IllegalArgumentException("name is empty");
			}

			// 既存NameSpaceを取得する場合、生成する
			if(m_doc == null){
				try {
					m_doc = createDocument(m_metaData);
				} catch (ParserConfigurationException e) {
					throw new RuntimeException("Exception occured: setValue createDocument", e);
				} catch (SAXException e) {
					throw new RuntimeException("Exception occured: setValue createDocument", e);
				} catch (IOException e) {
					throw new RuntimeException("Exception occured: setValue createDocument", e);
				} catch (FactoryConfigurationError e) {
					throw new RuntimeException("Exception occured: setValue createDocument", e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Exception occured: setValue createDocument", e);
				}

				try{
					checkNameSpace();
				}catch(DataFormatException e){
					e.printStackTrace();
				}

			}

		    Element rootNode = m_doc.getDocumentElement();
			if(rootNode == null){
				Logger.error("DIDLLite","getDocumentElement result is null");
			}

			Node container = rootNode.getFirstChild();
			while(container != null)
			{
				if(container.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
				try{
					container = container.getNextSibling();
				}catch(IndexOutOfBoundsException e){
					container = null;
				}
			}

			// A missing item/container is only logged; the steps below still use the container
			// reference.
			if(container == null){
				Logger.error("DIDLLite","item/container is not exist");
			}

			frags = name.split(DIDL_ATRIBUTE_DELIMITER, 2);

			if(frags.length == 2){
				if(frags[0].equals("")){
					// item/container自身の属性
					if(count != 0){
						throw new IllegalArgumentException("unusable index");
					}
					setAttributeValue((Element)container, frags[1], value, nsType);
					m_renewFlag = true;
					return;
				}
			}else if(frags.length ==1){
			}else{
				throw new IllegalArgumentException("tag is invalid");
			}
			
			// Decides between append and update. The length counts elements with this name
			// anywhere in the document, while the walk below counts only direct children of the
			// container. Example: with two res elements, count 5 or -1 becomes an append at index
			// 2, and count 1 updates the second res.
			NodeList node = m_doc.getElementsByTagName(frags[0]);
			int nodelength = node.getLength();
			boolean appendflag = false;

			// -1または既存数以上の指定は末尾への追加とする
			if(count == -1){
				appendflag = true;
				count = nodelength;
			}else if(count > (nodelength-1)){
				appendflag = true;
				count = nodelength;
			}else{
				appendflag = false;
			}

			Node nextNode = container.getFirstChild();

			// An attribute can only be set on an element that already exists, so the append case
			// throws IndexOutOfBoundsException instead of creating one.
			if(frags.length == 2){

				// 属性の場合はNew要素に対するセットは処理しない
				if(appendflag == true){
					throw new IndexOutOfBoundsException("Attr is added to element doesn't exist");
				}

				while (nextNode != null) {
					String nodeName = nextNode.getNodeName();
					
					if (frags[0].equals(nodeName)) 
					{
						if (nodeIndex == count) 
						{
							// A matching node that is not an element ends the walk and falls
							// through to the final exception.
							if(nextNode.getNodeType() == Node.ELEMENT_NODE){
								setAttributeValue((Element)nextNode, frags[1], value, nsType);
								m_renewFlag = true;
								return;
							}else{
								// error
								break;
							}
						}
						nodeIndex++;
					}
					try{
						nextNode = nextNode.getNextSibling();
					}catch(IndexOutOfBoundsException e){
						nextNode = null;
					}
				}
			}else if(frags.length ==1){
				
				// for new
				if(appendflag == true){
					// A new element needs text, so appending with a null value throws; the element
					// is created without a namespace and appended last in the container.
					if(value == null){
						throw new IllegalArgumentException("value is null. name is not exist");
					}
					Element addition = m_doc.createElement(frags[0]);
					Text content = m_doc.createTextNode(value);
					addition.appendChild(content);
					container.appendChild(addition);
					m_renewFlag = true;
					return;
				}
				
				while (nextNode != null) {
					String nodeName = nextNode.getNodeName();
					
					if (frags[0].equals(nodeName)) 
					{
						if (nodeIndex == count) 
						{
							// Null removes the matched child; otherwise the first child's value is
							// replaced, or a text node is added when the element is empty.
							if(value == null){
								container.removeChild(nextNode);
							}else{
								tagNode = nextNode.getFirstChild();
								if(tagNode == null){
									Text content = m_doc.createTextNode(value);
									nextNode.appendChild(content);									
								}else{
									tagNode.setNodeValue(value);
								}
							}
							m_renewFlag = true;
							return;
						}
						nodeIndex++;
					}
					try{
						nextNode = nextNode.getNextSibling();
					}catch(IndexOutOfBoundsException e){
						nextNode = null;
					}
				}
			}

			// Reached when nothing matched, e.g. count -2, which is neither -1 nor past the end,
			// so no append is chosen and no child index equals it.
			throw new IllegalArgumentException("tag is invalid");
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		
		// Serializes pending DOM edits first, so the string written carries them. The call also
		// clears m_renewFlag, so the renew flag written next is 0; the field order must match the
		// Parcel constructor.
		getMetaData();
		dest.writeString(m_metaData);
		dest.writeInt(m_renewFlag?1:0);
		dest.writeInt(m_dcNSFlag?1:0);
		dest.writeInt(m_upnpNSFlag?1:0);
		dest.writeInt(m_dlnaNSFlag?1:0);
		dest.writeInt(m_dtcpNSFlag?1:0);
		dest.writeInt(m_aribNSFlag?1:0);
	}
	
}
