package jp.co.prirolix.util;

/**
 * メディアデコードパラメータ
 * 
 */
public class MediaDecodeParameter{
	
	/**
	 * -1 means no position. Each positioned constructor sets one position and marks the other -1.
	 */
	private int mediaType = 2;
	private float timePosition = -1.0f;
	private long bytePosition = -1;
	
	/**
	 * コンストラクタ
	 */
	public MediaDecodeParameter(){}
	/**
	 * コンストラクタ 
	 * 
	 * @param type メディアタイプ
	 * @param time タイムシーク位置
	 */
	public MediaDecodeParameter(int type, float time){
		this.mediaType = type;
		this.bytePosition = -1;
		this.timePosition = time;
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param type メディアタイプ
	 * @param pixel バイト位置
	 */
	public MediaDecodeParameter(int type, long pixel){
		// An int second argument picks this constructor, not the float one, because long is the
		// more specific widening. Pass a float such as 5.0f to seek by time.
		this.mediaType = type;
		this.bytePosition = pixel;
		this.timePosition = -1.0f;
	}
	
	/**
	 * メディアタイプを取得
	 * 
	 * @return type
	 */
	public int getMediaType(){
		return mediaType;
	}
	
	/**
	 * バイト位置を取得
	 * 
	 * @return バイト位置
	 */
	public long getBytePosition(){
		return bytePosition;
	}
	
	/**
	 * タイムシーク位置を取得
	 * 
	 * @return タイムシーク位置
	 */
	public float getTimePosition(){
		return timePosition;
	}

}
