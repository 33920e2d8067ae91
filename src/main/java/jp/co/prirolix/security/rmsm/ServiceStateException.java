package jp.co.prirolix.security.rmsm;

/**
 * サービスの状態に関する例外クラス。
 */
public class ServiceStateException extends Exception {

}
