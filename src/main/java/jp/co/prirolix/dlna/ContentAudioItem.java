/*
 * Extends ContentItem with the audio properties genre, rights, album, artist and original track
 * number. Each multi-valued property is stored twice, as a string list and in the DIDL-Lite tree
 * m_didl. The add methods and confirmAudioItemMethod update both copies so they stay in step.
 * setValue sends these property names to confirmAudioItemMethod and passes every other name to the
 * superclass. writeToParcel writes the base fields first, then the four lists and the track
 * number, and the Parcel constructor reads them back in that same order.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.util.Logger;

public class ContentAudioItem extends ContentItem {
    
    /**
     * The lists match the values in m_didl by index; the getAll getters return the live lists, so
     * changes made through them do not reach the tree.
     */
    private List<String> m_genreList;
    private List<String> m_rightsList;
    private List<String> m_albumList;
    private List<String> m_artistList;
    /**
     * -1 means no track number is set; stored values are otherwise zero or more.
     */
    private int m_originalTrackNumber;
    
    private static final String TAG = "ContentAudioItem";
	
	/**
	 * Starts with empty lists and no track number, the same as the boolean constructor.
	 */
	public ContentAudioItem() {
		super();
		Logger.log(TAG, "ContentAudioItem() : start");
		m_genreList = new ArrayList<String>();
		m_rightsList = new ArrayList<String>();
		m_albumList = new ArrayList<String>();
		m_artistList = new ArrayList<String>();
		m_originalTrackNumber = -1;
		Logger.log(TAG, "ContentAudioItem() : end");
	}
	
	protected ContentAudioItem(Parcel in) {
		// The base class reads its fields first, which matches writeToParcel writing the base
		// fields before the lists.
		super(in);
		Logger.log(TAG, "ContentAudioItem(Parcel) : start");
		m_genreList = in.createStringArrayList();
		m_rightsList = in.createStringArrayList();
		m_albumList = in.createStringArrayList();
		m_artistList = in.createStringArrayList();
		m_originalTrackNumber = in.readInt();
		try {
			parseDidlLiteInContentAudioItem();
		} catch (Exception e) {
		}
		Logger.log(TAG, "ContentAudioItem(Parcel) : end");
	}
	
	ContentAudioItem(boolean isHandlerOwner){
		super(isHandlerOwner);
		Logger.log(TAG, "ContentAudioItem() : start");
		m_genreList = new ArrayList<String>();
		m_rightsList = new ArrayList<String>();
		m_albumList = new ArrayList<String>();
		m_artistList = new ArrayList<String>();
		m_originalTrackNumber = -1;
		Logger.log(TAG, "ContentAudioItem() : end");
	}
	
	/**
	 * Fills each list from the tree built by the base constructor; a RuntimeException while
	 * reading a property leaves only that list empty.
	 */
	public ContentAudioItem(String id, String parentID){
		super(id, parentID);
		Logger.log(TAG, "ContentAudioItem(String, String) : start");
		
		try {
			m_genreList = setStringList("upnp:genre");
		} catch(RuntimeException e) {
			m_genreList = new ArrayList<String>();
		}
		try {
			m_rightsList = setStringList("dc:rights");
		} catch(RuntimeException e) {
			m_rightsList = new ArrayList<String>();
		}
		try {
			m_albumList = setStringList("upnp:album");
		} catch(RuntimeException e) {
			m_albumList = new ArrayList<String>();
		}
		try {
			m_artistList = setStringList("upnp:artist");
		} catch(RuntimeException e) {
			m_artistList = new ArrayList<String>();
		}
		// A missing or non-numeric upnp:originalTrackNumber gives -1; for example, "07" parses to
		// 7 and "A1" gives -1.
		String originalTrackNumberRet = null;
		try {
			originalTrackNumberRet =
				m_didl.getValue("upnp:originalTrackNumber", 0);
		} catch(RuntimeException e) {
		}
		if(originalTrackNumberRet == null) {
			m_originalTrackNumber = -1;
		} else {
			try {
				m_originalTrackNumber = Integer.parseInt(originalTrackNumberRet);
			} catch (NumberFormatException e) {
				m_originalTrackNumber = -1;
			}
		}
		
		parseDidlLiteInContentAudioItem();
		Logger.log(TAG, "ContentAudioItem(String, String) : end");
	}
	
	private void parseDidlLiteInContentAudioItem(){
	}
	
	/**
	 * Applies an audio item property; returns false when the name is not handled here.
	 */ 
	private boolean confirmAudioItemMethod(String name, String value, int index){
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("argument is invalid");
		}
        // Unknown upnp: or dc: names also fall through to false, just like names with any other
        // prefix.
        if(name.startsWith("upnp:")) {
	    	if (name.equals("upnp:genre")) {
	    		// When getGenre returns null for index, the value is appended rather than placed
	    		// at index; otherwise the tree element and the list entry at index are both
	    		// replaced. For example, with genres ["Rock"], setting index 0 to "Jazz" gives
	    		// ["Jazz"].
	    		if(getGenre(index) == null){
	    			addGenre(value);
	    		} else {
		            ContentObject.setValue(m_didl, "upnp:genre", value, index, DIDLLite.NameSpace_t.NS_UPNP);
		    		m_genreList.remove(index);
		    		m_genreList.add(index, value);
	    		}
				return true;
	    	} else if (name.equals("upnp:album")) {
	    		if (getAlbum(index) == null) {
	    			addAlbum(value);
	    		} else {
		            ContentObject.setValue(m_didl, "upnp:album", value, index, DIDLLite.NameSpace_t.NS_UPNP);
		    		m_albumList.remove(index);
		    		m_albumList.add(index, value);
	    		}
				return true;
	    	} else if (name.equals("upnp:artist")) {
	    		if (getArtist(index) == null) {
	    			addArtist(value);
	    		} else {
		            ContentObject.setValue(m_didl, "upnp:artist", value, index, DIDLLite.NameSpace_t.NS_UPNP);
		    		m_artistList.remove(index);
		    		m_artistList.add(index, value);
	    		}
				return true;
	    	} else if (name.equals("upnp:originalTrackNumber")) {
	    		// The track number has a single element, so only index 0 is allowed;
	    		// Integer.valueOf throws NumberFormatException on non-numeric text, and
	    		// setOriginalTrackNumber rejects negatives.
	    		if (index != 0) {
	    			throw new IllegalArgumentException("invalid index");
	    		}
	    		setOriginalTrackNumber(Integer.valueOf(value));
				return true;
			}
        } else if (name.startsWith("dc:")) {
	    	if (name.equals("dc:rights")) {
	    		if (getRights(index) == null) {
	    			addRights(value);
	    		} else {
		            ContentObject.setValue(m_didl, "dc:rights", value, index, DIDLLite.NameSpace_t.NS_DC);
		    		m_rightsList.remove(index);
		    		m_rightsList.add(index, value);
	    		}
				return true;
			}
        }
		return false;
	}
	
	@Override
	public void setValue(String name, String value, int index){
		// Null is rejected before the name is checked, so neither this class nor the superclass
		// receives a null value.
		if (value == null) {
			throw new IllegalArgumentException("value is null");
		}
		if ( ! confirmAudioItemMethod(name, value, index)) {
			super.setValue(name, value, index);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
		
	@Override
	public void writeToParcel(Parcel out, int flags) {
	    // Base fields first, then the lists and the track number in the order the Parcel
	    // constructor reads them.
	    super.writeToParcel(out, flags);
	    out.writeStringList(m_genreList);
	    out.writeStringList(m_rightsList);
	    out.writeStringList(m_albumList);
	    out.writeStringList(m_artistList);
	    out.writeInt(m_originalTrackNumber);
	}

	public static final Parcelable.Creator<ContentAudioItem> CREATOR
	= new Parcelable.Creator<ContentAudioItem>() {
	    public ContentAudioItem createFromParcel(Parcel in) {
	        // Building the object is left to ContentObjectFactory; the cast throws
	        // ClassCastException if the factory returns an object of another type.
	        return (ContentAudioItem)ContentObjectFactory.createFromParcel(in);
	    }
	
	    public ContentAudioItem[] newArray(int size) {
	        return new ContentAudioItem[size];
	    }
	};

	@Override
	public int getUpnpClassTypes() {
		Logger.log(TAG, "getUpnpClassTypes()");
		return 3;
	}
	
	/**
	 * Adds an upnp:genre value.
	 * @param genre genre
	 * @throws IllegalArgumentException if genre is null
	 */
	public void addGenre(String genre) {
		if(genre == null) {
			throw new IllegalArgumentException();
		}
		// The tree is updated only when one is present, but the list always gets the value, so an
		// item without a tree keeps its values only in the lists.
		if(m_didl != null){
            ContentObject.setValue(m_didl, "upnp:genre", genre, -1, DIDLLite.NameSpace_t.NS_UPNP);
		}
		m_genreList.add(genre);
	}

	public String getGenre(int index) {
		return getNthString(m_genreList, index);
	}
	
	public List<String> getAllGenre(){
		return m_genreList;
	}

	/**
	 * Adds an upnp:album value.
	 * @param album album
	 * @throws IllegalArgumentException if album is null
	 */
	public void addAlbum(String album) {
		if(album == null) {
			throw new IllegalArgumentException();
		}
		if(m_didl != null){
            ContentObject.setValue(m_didl, "upnp:album", album, -1, DIDLLite.NameSpace_t.NS_UPNP);
		}
		m_albumList.add(album);
	}

	public String getAlbum(int index) {
		return getNthString(m_albumList, index);
	}
	
	public List<String> getAllAlbum(){
		return m_albumList;
	}

	/**
	 * Adds a dc:rights value.
	 * @param rights rights
	 * @throws IllegalArgumentException if rights is null
	 */
	public void addRights(String rights) {
		if(rights == null) {
			throw new IllegalArgumentException();
		}
		if(m_didl != null){
            ContentObject.setValue(m_didl, "dc:rights", rights, -1, DIDLLite.NameSpace_t.NS_DC);
		}
		m_rightsList.add(rights);
	}

	public String getRights(int index) {
		return getNthString(m_rightsList, index);
	}

	public List<String> getAllRights(){
		return m_rightsList;
	}

	/**
	 * Adds an upnp:artist value.
	 * @param artist artist
	 * @throws IllegalArgumentException if artist is null
	 */
	public void addArtist(String artist) {
		if(artist == null) {
			throw new IllegalArgumentException();
		}
		if(m_didl != null){
            ContentObject.setValue(m_didl, "upnp:artist", artist, -1, DIDLLite.NameSpace_t.NS_UPNP);
		}
		m_artistList.add(artist);
	}

	public String getArtist(int index) {
		return getNthString(m_artistList, index);
	}
	
    public List<String> getAllArtist(){
		return m_artistList;
    }
	
	/**
	 * @return upnp:originalTrackNumber, or -1 when not set
	 */
	public int getOriginalTrackNumber() {
		return m_originalTrackNumber;
	}
	
	/**
	 * Sets upnp:originalTrackNumber.
	 * @param originalTrackNumber track number
	 * @throws IllegalArgumentException if originalTrackNumber is negative
	 */
	public void setOriginalTrackNumber(int originalTrackNumber) {
		// Rejecting negatives keeps -1 reserved for "not set"; the tree receives the decimal
		// string at element 0.
		if(originalTrackNumber < 0) {
			throw new IllegalArgumentException();
		}
		if(m_didl != null){
            ContentObject.setValue(m_didl, "upnp:originalTrackNumber", String.valueOf(originalTrackNumber), 0,DIDLLite.NameSpace_t.NS_UPNP);
		}
		m_originalTrackNumber = originalTrackNumber;
	}
}
