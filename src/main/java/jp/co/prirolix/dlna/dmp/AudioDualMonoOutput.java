/*
 * Selects main or sub audio of a dual-mono stream for native output.
 */
package jp.co.prirolix.dlna.dmp;

public enum AudioDualMonoOutput {
	/** 音声（デュアルモノ）シングル主音を出力します。 */
	AUDIO_DUALMONO_OUTPUT_MODE_MAIN,
	/** 音声（デュアルモノ）シングル副音を出力します。 */
	AUDIO_DUALMONO_OUTPUT_MODE_SUB
}
