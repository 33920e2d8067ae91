/*
 * Bundles what the player is given to open a stream: uri, four timeout values, content and
 * cleartext sizes, duration, moov box offset, request headers and an extra info map. The one
 * constructor sets every field, and there are no setters. The two maps are stored by reference,
 * not copied, so their contents can still change. ASPlayer.setDataSource hands this object to the
 * native side.
 */
package jp.co.prirolix.media;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.prirolix.dlna.Duration;

public class PlayInfo {
	private String uri = null;

	private long   contentSize     = -1;

	private long   cleartextSize   = -1;

	private Duration  duration   = null;
	private long   moovBoxOffset = 0;

	private int connectionTimeoutMsec;
	private int sendTimeoutMsec;
	private int recvTimeoutMsec;
	private int mp4MoovRecvTimeoutMsec;

	private Map<String, String> headers = null;

	private Map<String, String> exInfo = null;

	public PlayInfo(String uri,
			int connectionTimeoutMsec,
			int sendTimeoutMsec,
			int recvTimeoutMsec,
			int mp4MoovRecvTimeoutMsec,
			long contentSize,
			long cleartextSize,
			Duration duration,
			long moovBoxOffset,
			Map<String, String> headers,
			Map<String, String> exInfo){

		this.uri                   = uri;
		this.connectionTimeoutMsec = connectionTimeoutMsec;
		this.sendTimeoutMsec       = sendTimeoutMsec;
		this.recvTimeoutMsec       = recvTimeoutMsec;
		this.mp4MoovRecvTimeoutMsec= mp4MoovRecvTimeoutMsec;
		this.contentSize           = contentSize;
		this.cleartextSize		   = cleartextSize;
		this.duration              = duration;
		this.moovBoxOffset         = moovBoxOffset;
		this.headers               = headers;
		this.exInfo				   = exInfo;
	}

	public long getCleartextSize(){
		return this.cleartextSize;
	}

	/**
	 * @return the connectTimeout
	 */
	public int getConnectionTimeoutMsec(){
		return this.connectionTimeoutMsec;
	}

	public long getContentSize(){
		return this.contentSize;
	}

	/**
	 * Throws NullPointerException if the constructor was given a null duration.
	 */
	public long getDurationMsec(){
		return this.duration.getTimeMillis();
	}

	public Map<String, String> getExInfo(){
		return this.exInfo;
	}

	/**
	 * Returns null rather than an empty list when no exInfo map was given. Otherwise it returns a
	 * new list of keys in the map's own iteration order, which later map changes do not alter.
	 */
	public List<String> getExInfoKeys(){

		List<String> list = null;

		if( this.exInfo != null ){
			list = new ArrayList<String>();

			for( String key : this.exInfo.keySet() ){
				list.add(key);
			}
		}

		return list;
	}

	/**
	 * Has no null guard, unlike getExInfoKeys: a null exInfo map throws NullPointerException, and
	 * a missing name returns null.
	 */
	public String getExInfoValue(String name){
		return this.exInfo.get(name);
	}

	/**
	 * Same null behaviour as getExInfoKeys, applied to the headers map.
	 */
	public List<String> getHeaderKeys(){

		List<String> list = null;

		if( this.headers != null ){
			list = new ArrayList<String>();

			for( String key : this.headers.keySet() ){
				list.add(key);
			}
		}

		return list;
	}

	/**
	 * Like getExInfoValue, this throws NullPointerException when headers is null.
	 */
	public String getHeaderValue(String name){
		return this.headers.get(name);
	}

	public Map<String, String> getHeaders(){
		return this.headers;
	}

	public long getMoovBoxOffset(){
		return this.moovBoxOffset;
	}

    public int getMp4MoovRecvTimeoutMsec()
    {
        return this.mp4MoovRecvTimeoutMsec;
    }

	/**
	 * @return the receive timeout
	 */
	public int getRecvTimeoutMsec(){
		return this.recvTimeoutMsec;
	}

	/**
	 * @return the send timeout
	 */
	public int getSendTimeoutMsec(){
		return this.sendTimeoutMsec;
	}

	/**
	 * @return the URI
	 */
	public String getUri(){
		return this.uri;
	}
}
