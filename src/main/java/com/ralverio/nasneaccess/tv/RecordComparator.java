/*
 * Orders TvItem records for sorting and multiplies every non-zero result by sortOrder, so 1 gives
 * the base order and -1 reverses it, including which group comes first.
 */
package com.ralverio.nasneaccess.tv;

import java.util.Comparator;

public class RecordComparator implements Comparator {

    private int sortOrder = 1;

    public RecordComparator(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Local pairs compare by start time, remote pairs compare by duration and then timestamp, and
     * in a mixed pair the remote item comes first under sortOrder 1. For example, with sortOrder
     * -1, start times 100 and 200 give -1 * -1 = 1, which puts the later start first. Full ties
     * return 0.
     */
    public int compareRecords(TvItem v1, TvItem v2) {

        if (!v1.isRemote() && !v2.isRemote()) {
            if (v1.getStartTime() > v2.getStartTime()) {
                return this.sortOrder * 1;
            }
            if (v1.getStartTime() < v2.getStartTime()) {
                return this.sortOrder * -1;
            }
        } else if (v1.isRemote() && v2.isRemote()) {
            if (v1.getDuration() > v2.getDuration()) {
                return this.sortOrder * 1;
            }
            if (v1.getDuration() < v2.getDuration()) {
                return this.sortOrder * -1;
            }
            if (v1.getTimestamp() > v2.getTimestamp()) {
                return this.sortOrder * 1;
            }
            if (v1.getTimestamp() < v2.getTimestamp()) {
                return this.sortOrder * -1;
            }
        } else if (v1.isRemote() && !v2.isRemote()) {
            return this.sortOrder * -1;
        } else if (!v1.isRemote() && v2.isRemote()) {
            return this.sortOrder * 1;
        }

        return 0;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareRecords((TvItem)lhs, (TvItem)rhs);
    }
}
