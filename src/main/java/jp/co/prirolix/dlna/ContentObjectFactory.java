/*
 * Turns a Parcel back into a ContentObject by reading a leading int type code and calling the
 * matching subclass's Parcel constructor, which reads the rest of the stream. Codes 0 to 5 map to
 * object, container, item, audio, video and image items; any other code is logged and gives null.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;

import jp.co.prirolix.util.Logger;

/**
 * コンテント情報のファクトリ・クラス<br/><br/>
 * 派生クラスはこのファクトリ・クラスの createFromParcel メソッドを使用して生成する<br/>
 * (派生クラスの audio item　を生成したい場合は ContentAudioItem.CREATOR.createFromParcel を含む記述をして、Parcel オブジェクトを利用してコンテント一覧を生成する際に利用)
 */
class ContentObjectFactory {

	private static final String TAG = "ContentObjectFactory";

	/**
	 * Binderを通じてIPC用のParcelクラスからContentObjectを生成するときに利用する。
	 * 先頭のintでクラス種別を判定し、対応する派生クラスを生成する。
	 * @param in ContentObjectクラスとしてIPCで受け取ったいずれかと同じ構造を持つParcel
	 * @return 生成されたContentObjectの派生クラスのオブジェクト。未対応の種別の場合はnull
	 */
	static ContentObject createFromParcel(Parcel in) {

		ContentObject co = null;
		// The type code is consumed here, so each constructor below starts reading at the field
		// that follows it.
		int classType = in.readInt();

		switch (classType) {
		case 0:
			co = new ContentObject(in);
			break;
		case 1:
			co = new ContentContainer(in);
			break;
		case 2:
			co = new ContentItem(in);
			break;
		case 3:
			co = new ContentAudioItem(in);
			break;
		case 4:
			co = new ContentVideoItem(in);
			break;
		case 5:
			co = new ContentImageItem(in);
			break;
		default:
			Logger.log(TAG, "type: " + classType + " is unsupported.");
			break;
		}

		return co;
	}
}
