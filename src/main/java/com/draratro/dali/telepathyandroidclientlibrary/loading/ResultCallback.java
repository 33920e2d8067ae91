/*
 * Lets transfer code report start, progress, failure and finish through dispatch methods that
 * either post the matching abstract callback to a Handler or call it directly. The no-argument
 * constructor binds to the creating thread's Looper when there is one, so a callback built on the
 * main thread runs there. With no Looper, or with a null Handler passed in, each callback runs
 * synchronously on the dispatching thread.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

import android.os.Handler;
import android.os.Looper;

public abstract class ResultCallback {

    private final Handler handler;

    public ResultCallback() {
        // new Handler() throws when the current thread has no Looper, hence the check before
        // creating it.
        if (Looper.myLooper() != null) {
            handler = new Handler();
        } else {
            handler = null;
        }
    }

    public ResultCallback(Handler handler) {
        this.handler = handler;
    }

    /**
     * ダウンロード、アップロードの進捗状況を通知するコールバックメソッド
     * @param transferred 転送済みのバイト数
     * @param total ダウンロードファイルの合計サイズ
     */
    public abstract void onTransferProgress(long transferred, long total, PrioritizedTask request);

    /**
     * ダウンロード、アップロードが開始されたときのコールバックメソッド
     */
    public abstract void onTransferStarted(long totalSize, PrioritizedTask request);

    /**
     * 処理の中で例外が発生し、処理が中断されたことを通知するコールバックメソッド
     * @param e 発生した例外オブジェクト
     */
    public abstract void onTransferFailed(PrioritizedTask request, Throwable e);

    /**
     * 処理が終了したことを通知するコールバックメソッド
     * @param isFinished もし終了なら, true
     */
    public abstract void onTransferFinished(boolean isFinished, PrioritizedTask request);

    public void dispatchProgress(long transferred, long total, final PrioritizedTask request) {
        if(handler != null) {
            // The values are copied into finals so the Runnable can capture them. Posted callbacks
            // run after this method returns, in posting order on the handler's thread.
            final long transferred1 = transferred;
            final long total1 = total;
            handler.post(new Runnable() {
                public void run() {
                    onTransferProgress(transferred1, total1, request);
                }
            });
        } else  {
            onTransferProgress(transferred, total, request);
        }
    }

    public void dispatchStarted(long totalSize, final PrioritizedTask request) {
        if(handler != null) {
            final long totalSize1 = totalSize;
            handler.post(new Runnable() {
                public void run() {
                    onTransferStarted(totalSize1, request);
                }
            });
        } else  {
            onTransferStarted(totalSize, request);
        }
    }

    public void dispatchFailed(final PrioritizedTask request, Throwable e) {
        if(handler != null) {
            final Throwable e1 = e;
            handler.post(new Runnable() {
                public void run() {
                    onTransferFailed(request, e1);
                }
            });
        } else  {
            onTransferFailed(request, e);
        }
    }

    public void dispatchFinished(boolean isFinished, final PrioritizedTask request) {
        if(handler != null) {
            final boolean isFinished1 = isFinished;
            handler.post(new Runnable() {
                public void run() {
                    onTransferFinished(isFinished1, request);
                }
            });
        } else  {
            onTransferFinished(isFinished, request);
        }
    }

}
