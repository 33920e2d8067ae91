/*
 * Checked DTCP-IP error for exceeding the maximum number of registered servers; register declares
 * it.
 */
package jp.co.prirolix.security.dtcp;

/**
 * 登録済サーバ最大数を超えた時に発生する例外
 *
 */
public class RemoteAccessRegisterLimitException extends DtcpIpException {

    public RemoteAccessRegisterLimitException() {
        super();
    }

    public RemoteAccessRegisterLimitException(String message) {
        super(message);
    }

}
