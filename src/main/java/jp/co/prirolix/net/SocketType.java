/*
 * Socket kinds; HttpClientParameter's getSocketTypeInt maps them to 0 and 1.
 */
package jp.co.prirolix.net;

public enum SocketType {

    SOCKET_TYPE_STREAM,

    SOCKET_TYPE_UDT_STREAM

}
