/*
 * Empty class whose only member is a no-argument constructor; it holds no state.
 */
package jp.co.prirolix.dlna.dmp;

class HttpProxy
{
	/**
	 * HttpProxy用Javaクラス
	 */
	public HttpProxy(){
	}
}
