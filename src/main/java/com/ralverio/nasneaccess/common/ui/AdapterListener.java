/*
 * Callbacks from a list adapter to its host for row clicks, data changes, loading, reaching the
 * scroll end and paging.
 */
package com.ralverio.nasneaccess.common.ui;

import android.view.View;

public interface AdapterListener {
  public void onRowClick(View view, int position, long id);
  public void onRowLongClick(View view, int position, long id);
  public void onDataChanged();
  public void onRefresh();
  public void onLoadStart();
  public void onLoadEnd();
  public void onScrollEnd();
  public boolean canLoadMore();
}
