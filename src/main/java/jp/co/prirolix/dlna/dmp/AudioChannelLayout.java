package jp.co.prirolix.dlna.dmp;

/**
 * Each constant's id is a bit mask: single speakers own one bit each, and the layout constants
 * below OR those bits together, so 5.1 is 0x1|0x2|0x4|0x8|0x10|0x20 = 0x3F. UNKNOWN is 0 and
 * matches no speaker bit.
 */
public enum AudioChannelLayout {

	// @formatter:off
	/** front left */
	AUDIO_CHANNEL_LAYOUT_FRONT_LEFT(0x00000001),		/* L */
	/** front right */
	AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT(0x00000002),		/* R */
	/** front center */
	AUDIO_CHANNEL_LAYOUT_FRONT_CENTER(0x00000004),		/* C */
	/** LFE */
	AUDIO_CHANNEL_LAYOUT_LOW_FREQUENCY(0x00000008),
	/** back left */
	AUDIO_CHANNEL_LAYOUT_BACK_LEFT(0x00000010),			/* Ls */
	/** back right */
	AUDIO_CHANNEL_LAYOUT_BACK_RIGHT(0x00000020),		/* Rs */
	/** front left of center */
	AUDIO_CHANNEL_LAYOUT_FRONT_LEFT_OF_CENTER(0x00000040),	/* Lc */
	/** front right of center */
	AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT_OF_CENTER(0x00000080),	/* Rc */
	/** back center */
	AUDIO_CHANNEL_LAYOUT_BACK_CENTER(0x00000100),			/* S */
	/** side left */
	AUDIO_CHANNEL_LAYOUT_SIDE_LEFT(0x00000200),
	/** side right */
	AUDIO_CHANNEL_LAYOUT_SIDE_RIGHT(0x00000400),
	/** top center */
	AUDIO_CHANNEL_LAYOUT_TOP_CENTER(0x00000800),

	/** top front left */
	AUDIO_CHANNEL_LAYOUT_TOP_FRONT_LEFT(0x00001000),
	/** top front center */
	AUDIO_CHANNEL_LAYOUT_TOP_FRONT_CENTER(0x00002000),
	/** top front right */
	AUDIO_CHANNEL_LAYOUT_TOP_FRONT_RIGHT(0x00004000),
	/** top back left */
	AUDIO_CHANNEL_LAYOUT_TOP_BACK_LEFT(0x00008000),
	/** top back center */
	AUDIO_CHANNEL_LAYOUT_TOP_BACK_CENTER(0x00010000),
	/** top back right */
	AUDIO_CHANNEL_LAYOUT_TOP_BACK_RIGHT(0x00020000),
	/** extra front left */
	AUDIO_CHANNEL_LAYOUT_FRONT_LEFTX2(0x80000000),
	/** unknown */
	AUDIO_CHANNEL_LAYOUT_UNKNOWN(0x0),

	/** mono audio */
	AUDIO_CHANNEL_LAYOUT_MONO(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId()),

	/** dual mono audio */
	AUDIO_CHANNEL_LAYOUT_DUALMONO(AUDIO_CHANNEL_LAYOUT_FRONT_LEFTX2.getId()),

	/** stereo audio */
	AUDIO_CHANNEL_LAYOUT_STEREO(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()),

	/** 3.0 audio */
	AUDIO_CHANNEL_LAYOUT_3CH(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_FRONT_CENTER.getId()),

	/** 4.0 audio */
	AUDIO_CHANNEL_LAYOUT_QUAD(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_BACK_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_BACK_RIGHT.getId()),

	/** 4.0 audio */
	AUDIO_CHANNEL_LAYOUT_SURROUND(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_FRONT_CENTER.getId() | AUDIO_CHANNEL_LAYOUT_BACK_CENTER.getId()),

	/** 5.0 audio */
	AUDIO_CHANNEL_LAYOUT_5CH(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_FRONT_CENTER.getId() | AUDIO_CHANNEL_LAYOUT_BACK_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_BACK_RIGHT.getId()),

	/** 5.1 audio */
	AUDIO_CHANNEL_LAYOUT_5_1CH(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_FRONT_CENTER.getId() | AUDIO_CHANNEL_LAYOUT_LOW_FREQUENCY.getId() | AUDIO_CHANNEL_LAYOUT_BACK_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_BACK_RIGHT.getId()),

	/** 7.1 audio */
	AUDIO_CHANNEL_LAYOUT_7_1CH(AUDIO_CHANNEL_LAYOUT_FRONT_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_FRONT_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_FRONT_CENTER.getId() | AUDIO_CHANNEL_LAYOUT_LOW_FREQUENCY.getId() | AUDIO_CHANNEL_LAYOUT_BACK_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_BACK_RIGHT.getId()
			| AUDIO_CHANNEL_LAYOUT_SIDE_LEFT.getId() | AUDIO_CHANNEL_LAYOUT_SIDE_RIGHT.getId());

	// @formatter:on

	/**
	 * オーディオチャンネルレイアウトのID
	 */
	private int mId;

	/**
	 * コンストラクタ
	 * 
	 * @param id
	 */
	private AudioChannelLayout(int id) {
		// MONO shares id 0x1 with FRONT_LEFT, and QUAD and SURROUND both have four bits, so an id
		// alone cannot tell every constant apart.
		this.mId = id;
	}

	/**
	 * オーディオチャンネルレイアウトのIDを取得します。
	 * 
	 * @return ID
	 */
	private int getId() {
		// Private, so the masks are only read inside this enum while the constants are built; the
		// combined layouts depend on the single-speaker constants being declared above them.
		return mId;
	}
}
