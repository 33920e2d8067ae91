/*
 * Start position passed to TransferProxy.startup, carrying a byte offset, a time position and a
 * corresponding time, with flags that record which position was actually set.
 */
package jp.co.prirolix.dlna.dmp;

class PositionInfo
{
	private long mBytePos;
	private int mCorrespondsTime;
	private int mTimePos;
	
	private boolean mIsByteEnabled;
	private boolean mIsTimeEnabled;
	
	PositionInfo (){
		mBytePos = 0;
		// -1 means no corresponding time was given.
		mCorrespondsTime = -1;
		mTimePos = 0;
		mIsByteEnabled = false;
		mIsTimeEnabled = false;
	}

	/**
	 * Overloads are chosen by argument type: new PositionInfo(30) sets the time position, while
	 * new PositionInfo(30L) sets the byte position.
	 */
	PositionInfo (int timePos){
		this();

		setTimePos(timePos);
	}

	PositionInfo (long bytePos){
		this();

		setBytePos(bytePos);
	}

	PositionInfo (long bytePos, int correspondsTime){
		this();

		setBytePos(bytePos);
		setCorrespondsTime(correspondsTime);
	}

	private void setCorrespondsTime(int correspondsTime) {
		mCorrespondsTime = correspondsTime;
	}

	long getBytePos() {
		return mBytePos;
	}

	int getCorrespondsTime() {
		return mCorrespondsTime;
	}

	int getTimePos() {
		return mTimePos;
	}

	boolean isByteEnabled() {
		return mIsByteEnabled;
	}

	boolean isTimeEnabled() {
		return mIsTimeEnabled;
	}

	/**
	 * Setting a position also raises its enabled flag, and nothing here lowers it again.
	 */
	void setBytePos(long bytePos) {
		mBytePos = bytePos;
		mIsByteEnabled = true;
		return;
	}

	void setTimePos(int timePos) {
		mTimePos = timePos;
		mIsTimeEnabled = true;
		return;
	}

};
