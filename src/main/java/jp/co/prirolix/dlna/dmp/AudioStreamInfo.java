package jp.co.prirolix.dlna.dmp;

/**
 * 音声選択用に音声ストリームの情報を格納する<br/>
 * PlayerEngine JNIインターフェースライブラリ内包クラス。
 */
public class AudioStreamInfo {

	/**
	 * デフォルト<br/>
	 * チャンネルタイプ ：AUDIO_CHANNEL_LAYOUT_STEREO<br/>
	 * ID ：0<br/>
	 * 音声フォーマット：（空）
	 */
	public AudioStreamInfo() {
		// Default is stream id 0, stereo layout and an empty descriptor string.
		this(0, AudioChannelLayout.AUDIO_CHANNEL_LAYOUT_STEREO, "");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 * @param channelLayout
	 * @param audioDescriptor
	 */
	public AudioStreamInfo(int id, AudioChannelLayout channelLayout, String audioDescriptor) {
		// Values are stored as given; null layout or descriptor is not rejected here.
		this.mId = id;
		this.mChannelLayout = channelLayout;
		this.mAudioDescriptor = audioDescriptor;
	}

	/**
	 * ストリームID
	 */
	private int mId;

	/**
	 * チャンネルレイアウト識別子
	 */
	private AudioChannelLayout mChannelLayout;

	/**
	 * 音声フォーマット文字列
	 */
	private String mAudioDescriptor;

	/**
	 * 音声フォーマット文字列を取得します。
	 * 
	 * @return 音声フォーマット文字列
	 */
	public String getAudioDescriptor() {
		return mAudioDescriptor;
	}

	/**
	 * チャンネルレイアウト識別子を取得します。
	 * 
	 * @return チャンネルレイアウト識別子
	 */
	public AudioChannelLayout getChannelLayout() {
		return mChannelLayout;
	}

	/**
	 * IDを
	 * 取得します。
	 * 
	 * @return ID
	 */
	public int getStreamId() {
		return mId;
	}
}
