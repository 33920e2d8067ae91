/*
 * Describes a playback position as a byte offset, a time value or both. Each form has a flag that
 * its setter turns true and nothing clears. A byte position can also carry a corresponding time,
 * which is -1 when unset.
 */
package jp.co.prirolix.media;

public class ASPositionInfo {

	private long mBytePos = 0;
	private int mTimePos = 0;
	private int mCorrespondsTime = -1;
	private boolean mIsByteEnabled = false;
	private boolean mIsTimeEnabled = false;

	public ASPositionInfo() {
	}

	public ASPositionInfo(long bytePos) {
		this();
		setBytePos(bytePos);
		mCorrespondsTime = -1;
	}

	/**
	 * An int argument picks this constructor and a long picks the byte one: new
	 * ASPositionInfo(3000) sets a time position, while new ASPositionInfo(3000L) sets a byte
	 * position.
	 */
	public ASPositionInfo(int timePos) {
		this();
		setTimePos(timePos);
		mCorrespondsTime = -1;
	}

	public ASPositionInfo(long bytePos,int correspondsTime){
		this(bytePos);
		setCorrespondsTime(correspondsTime);
	}

	/**
	 * @return the byte position
	 */
	public long getBytePos() {
		return mBytePos;
	}

	public int getCorrespondsTime(){
		return mCorrespondsTime;
	}

	public int getTimePos() {
		return mTimePos;
	}

	public boolean isByteEnabled() {
		return mIsByteEnabled;
	}

	public boolean isTimeEnabled() {
		return mIsTimeEnabled;
	}

	/**
	 * @param bytePos
	 *            the byte position to set
	 */
	public void setBytePos(long bytePos) {
		mBytePos = bytePos;
		mIsByteEnabled = true;
	}

	public void setCorrespondsTime(int correspondsTime){
		mCorrespondsTime = correspondsTime;
	}

	public void setTimePos(int timePos) {
		mTimePos = timePos;
		mIsTimeEnabled = true;
	}

}
