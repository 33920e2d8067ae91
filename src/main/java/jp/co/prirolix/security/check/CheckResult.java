/*
 * Immutable pair of status and detail codes; in SecurityCheck, a status of 1 lets the check chain
 * go on.
 */
package jp.co.prirolix.security.check;

public class CheckResult {
    private int status;
    private int detail;

    public CheckResult(int status, int detail) {
        this.status = status;
        this.detail = detail;
    }

    public int getStatus() {
        return status;
    }

    public int getDetail() {
        return detail;
    }
}
