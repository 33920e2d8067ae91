/*
 * DTCP-IP subtype of ServiceLimitException, so code catching the general service-limit type also
 * catches it; holds an optional message.
 */
package jp.co.prirolix.security.dtcp;

import jp.co.prirolix.security.ServiceLimitException;

/**
 * DTCP-IP サービスの上限を表す例外クラス。<br>
 *
 */
public class DtcpipServiceLimitException extends ServiceLimitException {

    public DtcpipServiceLimitException() {
        super();
    }

    public DtcpipServiceLimitException(String message) {
        super(message);
    }

}
