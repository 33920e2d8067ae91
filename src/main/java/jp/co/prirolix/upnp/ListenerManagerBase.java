package jp.co.prirolix.upnp;

/**
 * リスナー管理クラス共通のインターフェース
 *
 */
interface ListenerManagerBase {
	/**
	 * ListenerManagerBase に保持したリスナー参照を JNI へ渡す
	 */
	public void setListenerToNative();
	
	/**
	 * JNI に渡したリスナー参照を削除する
	 */
	public void removeListenerFromNative();
}
