/*
 * Shows an array of strings in a list dialog and reports each tap to an ItemListListener by
 * position, and closes on BACK or on a touch outside the dialog. On tablets, applyLayout sizes the
 * body panel from the window size and stores a vertical margin, which dispatchTouchEvent later
 * removes from the hit rectangle. On other layouts, onWindowFocusChanged caps the panel height
 * once the window has been measured. Both close paths call DialogManager.onStop before
 * listener.onCancel.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ralverio.nasneaccess.R;

public class ItemListDialog extends BaseDialog {

    private ItemListListener listener = null;
    private Context context = null;
    private int verticalMargin = 0;
    /**
     * Read by applyLayout and onWindowFocusChanged to pick the tablet sizing or the height cap, so
     * it must be set before applyLayout runs.
     */
    private boolean tabletLayout = false;

    public ItemListDialog(Context context, String[] items, ItemListListener listener) {
        super(context, R.layout.dlg_item_list, null);

        this.listener = listener;
        // Must come before the explicit applyLayout call, because applyLayout does nothing while
        // tabletLayout is false.
        tabletLayout = context.getResources().getBoolean(R.bool.layout_in_tablet);
        applyLayout(context);

        this.context = context;

        UiUtility.extendRefreshDeadline();

        ListView list = (ListView) findViewById(R.id.item_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_list_row,
                items);
        list.setAdapter(adapter);
        list.setSelector(R.drawable.list_selector);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that arrive while UiUtility.shouldRefresh() is false are dropped without
                // reaching the listener.
                if (UiUtility.shouldRefresh() == false) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClicked(ItemListDialog.this, position);
                }
            }

        });

    }

    @Override
    protected void applyLayout(Context context) {
        if (tabletLayout) {
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Panel Ratio
            View panel = findViewById(R.id.dialog_body_layout);
            if (null != panel) {
                panel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Portrait sizes the width from the window width, and landscape sizes it from the
                // height. Example with a 1000x1600 window, panel ratio 80 and portrait ratio 70:
                // width is 1000*80/100 = 800 and the margin is 1600*30/100/2 = 240 on top and on
                // bottom. The multiply happens before the integer division.
                if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
                    panel.getLayoutParams().width = UiUtility.getWindowWidth() * context
                            .getResources().getInteger(R.integer.item_list_dialog_panel_ratio) / 100;
                    verticalMargin = UiUtility.getWindowHeight()
                            * (100 - context.getResources().getInteger(R.integer.item_list_dialog_portrait_ratio))
                            / 100 / 2;
                    ((FrameLayout.LayoutParams) panel.getLayoutParams()).setMargins(0, verticalMargin, 0, verticalMargin);
                } else {
                    panel.getLayoutParams().width = UiUtility.getWindowHeight() * context
                            .getResources().getInteger(R.integer.item_list_dialog_panel_ratio) / 100;
                    verticalMargin = UiUtility.getWindowHeight()
                            * (100 - context.getResources().getInteger(R.integer.item_list_dialog_landscape_ratio))
                            / 100 / 2;
                    ((FrameLayout.LayoutParams) panel.getLayoutParams()).setMargins(0, verticalMargin, 0, verticalMargin);
                }
            }
        }
    }

    /**
     * Override dispatchKeyEvent for close
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        // If BACK button is pressed, close the dialog
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                DialogManager.getInstance().onStop(context);
                if (listener != null) {
                    listener.onCancel();
                }
                result = true;
            }
        }

        if (result == false) {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //When the user touches outside the dialog, close the dialog.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The decor view's hit rect includes the panel margins, so verticalMargin is trimmed
            // from top and bottom. A touch inside that margin band then counts as outside the
            // dialog.
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            // Take margin value into account
            dialogBounds.top += verticalMargin;
            dialogBounds.bottom -= verticalMargin;
            if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                DialogManager.getInstance().onStop(context);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }

        // The event still goes to super even after an outside touch has closed the dialog.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Decor view height is only known after layout, which is why this waits for focus. Every
        // time focus returns, the panel is set to the max height if the window is taller than it.
        if (hasFocus && !tabletLayout) {
            int viewHeight = getWindow().getDecorView().getHeight();
            int maxHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.item_list_dialog_max_height);
            if (viewHeight > maxHeight) {
                View panel = findViewById(R.id.dialog_body_layout);
                panel.getLayoutParams().height = maxHeight;
            }
        }
    }

    public interface ItemListListener {

        void onCancel();

        void onItemClicked(ItemListDialog dialog, int index);
    }
}
