/*
 * Holds the outcome of a protocol match: the chosen index, a sink index, a match code and three
 * capability flags. Both constructors set sinkIndex to -1. The flags start false until
 * setProtocolMatchingResultDetail sets all six values at once.
 */
package jp.co.prirolix.dlna.media;

/**
 * プロトコルマッチング結果.
 * 
 */
public class ProtocolMatchingResult {

    public static final int PNPARAM_MATCHED = 10000;
    public static final int MIMETYPE_MATCHED = 10001;
    public static final int NOT_MATCHED = 10002;
    /**
     * Shares the value 10000 with PNPARAM_MATCHED, so a result code cannot tell the two apart.
     */
    public static final int DTV_MVP_PN_MATCHED = 10000;

    private boolean timeSeekable = false;
    private boolean byteSeekable = false;
    private boolean stalling = false;
    private int index;
    private int sinkIndex;
    private int matchResult;

    public ProtocolMatchingResult() {
        this.index = -1;
        this.sinkIndex = -1;
        this.matchResult = NOT_MATCHED;
    }

    public ProtocolMatchingResult(int index, int matchResult) {
        this.index = index;
        this.sinkIndex = -1;
        this.matchResult = matchResult;
    }

    public boolean canTimeSeek() {
        return timeSeekable;
    }

    public boolean canByteSeek() {
    	return byteSeekable;
    }

    public boolean canStalling() {
    	return stalling;
    }

    public int getIndex() {
        return index;
    }

    public int getSinkIndex() {
    	return sinkIndex;
    }

    public int getMatchResult() {
        return matchResult;
    }

    /**
     * Changes only the index and the code, while sinkIndex and the three flags keep their earlier
     * values.
     */
    public void setProtocolMatchingResult(int index, int result) {
    	this.index = index;
        this.matchResult = result;
    }

    public void setProtocolMatchingResultDetail(int index, int sinkIndex, int result,
    		boolean timeSeekable, boolean byteSeekable, boolean stalling) {
    	this.index = index;
    	this.sinkIndex = sinkIndex;
        this.matchResult = result;
        this.timeSeekable = timeSeekable;
        this.byteSeekable = byteSeekable;
        this.stalling = stalling;
    }
}
