/*
 * Callback interface for album item events: selection and long press by position, click and long
 * click by view, and changes of scroll state and page.
 */
package com.ralverio.nasneaccess.album;

import android.view.View;

import java.util.EventListener;

/**
 * Listener for album item events.
 */
public interface AlbumItemListener extends EventListener
{

    abstract void onItemSelected(int position);

    abstract void onItemLongPress(int position);

    abstract void onItemClick(View view);

    abstract void onItemLongClick(View view);
    
    public void onScrollStateChanged(int scrollState);

    void onPageChanged(int scrollState);
}
