package jp.co.prirolix.dlna.dmp;

import java.util.ArrayList;

/**
 * 音声ストリームのリストを保持するクラスです。
 *
 */
public class AudioStreamList {

    /** 音声ストリームのリスト */
    private ArrayList<AudioStreamInfo> streams;

    /** デフォルトの音声ストリームのインデックス */
    private int defaultIndex;

    /**
     * Never assigned here, so getFlags always returns 0.
     */
    private int flags;

    /**
     * 指定された音声ストリームのリストを設定します。
     *
     * @param streamList  音声ストリームのリスト
     * @param defaultStreamIndex  デフォルトの音声ストリームのインデックス
     */
    public AudioStreamList(ArrayList<AudioStreamInfo> streamList, int defaultStreamIndex) {
        // Keeps the caller's list by reference. A null list makes getStreamCount throw.
        streams = streamList;
        // Not checked against the list size, so it can be -1 or out of range.
        defaultIndex = defaultStreamIndex;
    }

    /**
     * 音声ストリームのリストのサイズを取得します。
     *
     * @return       リストのサイズ
     */
    public int getStreamCount() {
        return streams.size();
    }

    /**
     * 指定されたインデックスの音声ストリームを取得します。
     *
     * @param  index        音声ストリームのインデックス
     * @return              音声ストリームの情報
     */
    public AudioStreamInfo getStream(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getStreamCount()-1.
        return streams.get(index);
    }

    /**
     * デフォルトの音声ストリームのインデックスを取得します。
     * @return   デフォルトの音声ストリームのインデックス
     */
    public int getDefaultIndex() {
        return defaultIndex;
    }

    /**
     * フラグ取得
     * @return フラグ
     */
    public int getFlags() {
        return flags;
    }
}
