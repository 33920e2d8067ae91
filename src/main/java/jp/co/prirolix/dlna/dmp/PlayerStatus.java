/*
 * Holds a category code and a detail code fixed at construction; TransferProxy.getLastStatus
 * returns one.
 */
package jp.co.prirolix.dlna.dmp;

class PlayerStatus {
    private int m_category = 0;
    private int m_detail = 0;

    public PlayerStatus(int category, int detail) {
        m_category = category;
        m_detail = detail;
    }
    public int getCategory() {
        return m_category;
    }
    public int getDetail() {
        return m_detail;
    }
}
