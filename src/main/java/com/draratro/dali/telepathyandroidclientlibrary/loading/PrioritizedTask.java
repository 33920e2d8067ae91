package com.draratro.dali.telepathyandroidclientlibrary.loading;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 優先度、並べ替えの基準となる時刻、同名ファイルが存在した場合の処理、
 * 連番を持つタスクの基底クラス
 */
public class PrioritizedTask implements Comparable {

    /**
     * Shared by all subclasses. Numbers are unique per process and grow in creation order.
     */
    private static final AtomicLong SEQUENCE_COUNTER = new AtomicLong(0);

    public enum ConflictPolicy {
        /**
         * 同名ファイルへの上書きを許可しない。
         */
        NO,
        /**
         * 同名ファイルへの上書きを許可する。
         */
        YES,
        /**
         * 同名ファイルへの上書きを許可せず、ファイル名を変えて保存する。
         */
        RENAME,
    }

    protected final long time;
    protected final ConflictPolicy policy;
    protected final int priority;
    protected final long sequence;
    private final int flags;
    private int retryCount = 0;

    /**
     * Create new PrioritizedTask
     * @param time 時間
     * @param policy ConflictPolicy
     * @param priority priority
     * @param flags フラグ
     */
    public PrioritizedTask(long time, ConflictPolicy policy, int priority, int flags) {
        this.time = time;
        this.policy = policy;
        this.priority = priority;
        // Numbers are taken at construction, so tasks with equal times can still be ordered by
        // creation through getSequence.
        this.sequence = SEQUENCE_COUNTER.getAndIncrement();
        this.flags = flags;
    }

    /**
     * 並び比べるメソッド
     * @param another other object
     * @return negative, zero or positive as this time is before, equal to or after the other
     */
    public int compareWith(PrioritizedTask another){
        // The times are compared as longs, so large gaps keep the correct sign.
        // Equal times return 0 whatever the priority.
        return Long.compare(this.getTime(), another.getTime());
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when the argument is not a PrioritizedTask.
        return compareWith((PrioritizedTask) o);
    }

    public long getSequence() {
        return sequence;
    }

    public long getTime() {
        return this.time;
    }

    public ConflictPolicy getPolicy() {
        return this.policy;
    }

    public long getPriority() {
        return this.priority;
    }

    public long getRetryCount() {
        return this.retryCount;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Package-private, so only the loading code can change the count. It is not synchronized.
     */
    void incrementRetryCount() {
        retryCount++;
    }


}
