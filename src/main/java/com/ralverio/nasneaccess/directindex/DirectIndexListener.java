package com.ralverio.nasneaccess.directindex;

import java.util.EventListener;

/**
 * Information of jump UI jumps
 */
public interface DirectIndexListener extends EventListener {

    /**
     * Event of index item selected.
     *
     * @param itemIndex index of item.
     */
    public void onItemSelected(int itemIndex);

    /**
     * Event of page jump UI height
     *
     */
    public void onHeightChanged();

    /**
     * Event of touch state changed
     *
     * @param state 0 when a touch starts, 1 when it is released.
     */
    public void onTouchStateChanged(int state);
}
