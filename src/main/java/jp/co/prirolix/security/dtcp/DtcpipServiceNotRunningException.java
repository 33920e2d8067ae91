/*
 * DTCP-IP subtype of ServiceNotRunningException, so code catching the general not-running type
 * also catches it; holds an optional message.
 */
package jp.co.prirolix.security.dtcp;

import jp.co.prirolix.security.ServiceNotRunningException;

/**
 * DTCP-IP サービスが起動していない場合の例外を表すクラス。<br>
 *
 */
public class DtcpipServiceNotRunningException extends ServiceNotRunningException {

    public DtcpipServiceNotRunningException() {
        super();
    }

    public DtcpipServiceNotRunningException(String message) {
        super(message);
    }

}
