/*
 * Base list adapter that holds paging state for subclasses. It keeps pending page loads keyed by
 * page number, a single-thread executor to run them, the current page, and a pause switch that
 * loader code polls through waitForSignal. On its own it shows no rows. Changing the current page
 * cancels the loads outside the kept window along with the matching ImageLoader requests.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.image.ImageLoader;

public class PagedAdapter extends BaseAdapter {

  protected Context context = null;
  protected Handler handler = null;
  protected boolean attached = false;
  /**
   * One worker thread, so queued loads run one after another.
   */
  protected ExecutorService executor = Executors.newFixedThreadPool(1);
  /**
   * Keyed by page number; cancelOutOfRange cancels entries and removes them.
   */
  protected SparseArray<Future<?>> pendingLoads = new SparseArray<Future<?>>();
  protected int currentPage = 0;
  protected boolean loadingPaused = false;
  protected boolean signalPending = false;
  protected int prefetchRange = 1;

  protected List<Integer> cancelOutOfRange(SparseArray<Future<?>> futureArray, int fromIndex, int toIndex) {
    List<Integer> outOfRangeKeys = new ArrayList<Integer>();
    // Keys are collected first and deleted in a second pass, because deleting while walking by
    // index would shift later entries and skip some. For example, keys 2, 3, 4, 7 with the range 3
    // to 4 cancel 2 and 7 and return both.
    for (int i = 0; i < futureArray.size(); i++) {
      if (futureArray.keyAt(i) < fromIndex || futureArray.keyAt(i) > toIndex) {
        outOfRangeKeys.add(futureArray.keyAt(i));
      }
    }
    for (int index = 0; index < outOfRangeKeys.size(); index++) {
      Future<?> future = futureArray.get(outOfRangeKeys.get(index));
      // An out-of-range key mapped to null is still returned but stays in the array.
      if (future != null) {
        future.cancel(true);
        futureArray.delete(outOfRangeKeys.get(index));
      }
    }
    return outOfRangeKeys;
  }

  public void setCurrentPage(int page, int prefetchRange) {
    if (currentPage != page) {
      currentPage = page;
      // Keeps pages from the new page up to page plus the given range, both ends included. Each
      // cancelled page is also passed to ImageLoader.cancelRequest together with the field
      // prefetchRange.
      for (int pageNumber : cancelOutOfRange(pendingLoads, currentPage, currentPage + prefetchRange)) {
        ImageLoader.getInstance().cancelRequest(pageNumber, this.prefetchRange);
      }
    }
  }

  public void detach() {
    attached = false;
  }

  @Override
  public int getCount() {
    return 0;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return convertView;
  }

  public void attach() {
    attached = true;
  }

  public void pauseLoading() {
    loadingPaused = true;
  }

  public void resumeLoading() {
    loadingPaused = false;
  }

  /**
   * Blocks the calling thread, polling every 100 ms while loading is paused. Returns true, and
   * clears the signal, if a pending signal was taken during the pause; returns false if loading
   * resumed or was never paused. An interrupt is logged and the wait continues.
   */
  protected boolean waitForSignal() {
    boolean wasPaused = false;

    while (loadingPaused) {
      if (signalPending) {
        wasPaused = true;
        signalPending = false;
        break;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException exc) {
        Logger.logException(exc);
      }
    }
    return wasPaused;
  }
}
