/*
 * Holds a name, a flag and an order value, plus a mutable retry count and busy-retry flag. Entries
 * compare so that larger order values sort first.
 */
package com.draratro.dali.telepathyandroidclientlibrary.database;

/**
 * 順序で比較できるエントリ
 *
 */
class SortableEntry implements Comparable {

    private int order;
    private String name;
    private boolean flagged;
    private int rank = 0;
    private boolean checked = false;

    public SortableEntry(String name, boolean flagged, int order) {
        this.order = order;
        this.name = name;
        this.flagged = flagged;
    }

    public int getAction() {
        return this.order;
    }

    /**
     * 順序の降順になるように比較する
     *
     * @param peekEntry
     * @return
     */
    public int comparePriority(SortableEntry peekEntry) {

            // The result is the other entry's order minus this one's. For example, with this order
            // 5 and the other 2, 2 - 5 = -3, so this entry sorts ahead of the other.
            int peekEntryOrder = peekEntry.getAction();
            return peekEntryOrder - this.getAction();
    }

    public void setRetryCount(int rank) {
        this.rank = rank;
    }

    public void setBusyRetry(boolean checked) {
        this.checked = checked;
    }

	public String getDeviceId() {
		return this.name;
	}

	public boolean isExternal() {
		return this.flagged;
	}

	/**
	 * The raw Comparable cast throws ClassCastException for any argument that is not a
	 * SortableEntry.
	 */
	public int compareTo(Object another) {
		return comparePriority((SortableEntry)another);
	}

	public int getRetryCount() {
		return this.rank;
	}

	public boolean isBusyRetry() {
		return this.checked;
	}

}
