/*
 * Shows a list of ChoiceItem rows, each with a title and an icon that switches to its selected
 * variant, and reports a tap to ChoiceListener as the tapped item's id. Back, and any touch
 * outside the visible content, call DialogManager.onStop and then ChoiceListener.onCancel. On
 * tablet layouts applyLayout places the content between equal top and bottom margins, and
 * dispatchTouchEvent shrinks its hit rect by that same margin. On phone layouts the height is
 * capped once the window gets focus.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;

public class ChoiceListDialog extends BaseDialog {

  public static class ChoiceItem {
    /**
     * Reported to ChoiceListener.onItemSelected in place of the row position, by way of getItemId.
     */
    public int id = 0;
    public int iconRes = 0;
    public int selectedIconRes = 0;
    public int titleRes = 0;
    public boolean selected = false;

    public ChoiceItem(int id, int iconRes, int selectedIconRes,
                      int titleRes, boolean selected) {
      this.id = id;
      this.iconRes = iconRes;
      this.selectedIconRes = selectedIconRes;
      this.titleRes = titleRes;
      this.selected = selected;
    }
  }

  public static interface ChoiceListener {
    void onItemSelected(ChoiceListDialog dialog, int index);
    void onCancel();
  }

  private ChoiceListener listener = null;
  private Context context = null;
  private ChoiceItem[] items = null;
  private int verticalMargin = 0;
  /**
   * Read by applyLayout. It is still false during the BaseDialog constructor, so the layout pass
   * run from there does nothing.
   */
  private boolean useWideLayout = false;


  public ChoiceListDialog(Context context, ChoiceItem[] items, ChoiceListener listener) {
    // No DismissListener is given; this class overrides both dispatch methods with its own cancel
    // path.
    super(context, R.layout.dialog_choicelist, null);

    Logger.logObject(items);

    this.listener = listener;
    useWideLayout = context.getResources().getBoolean(R.bool.isTabLayout);
    // Second layout pass, now that useWideLayout is set.
    applyLayout(context);

    this.context = context;
    UiUtility.extendRefreshDeadline();
    ((ImageView)findViewById(R.id.choice_list_header_icon)).setImageResource(R.drawable.icon_playlist_32);
    ((TextView)findViewById(R.id.choice_list_header_text)).setText(R.string.playlist_epg);
    this.items = items;
    ListView listView = (ListView)findViewById(R.id.choice_list_items);
    listView.setAdapter(new ItemAdapter());
    listView.setSelector(R.drawable.transparent_list_selector);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps count only while UiUtility.shouldRefresh() allows them. The listener's index
        // parameter receives ChoiceItem.id, not the row position.
        if (UiUtility.shouldRefresh() && listener != null) {
          listener.onItemSelected(ChoiceListDialog.this, (int)id);
        }
      }
    });
  }

    @Override
    protected void applyLayout(Context context) {
        if (useWideLayout) {
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View dialogContent = findViewById(R.id.dialog_content);
            if (dialogContent != null) {
                // The height wraps the list; the visible band comes from the margins set below,
                // not from a fixed height.
                dialogContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Portrait example: on 1200x1920 with dialogWidthWide 70 and dialogHeightWide 60,
                // the width is 840 and the unused 40 percent, 768 px, is split into 384 px margins
                // above and below.
                if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
                    dialogContent.getLayoutParams().width = UiUtility.getWindowWidth()*context.getResources().getInteger(R.integer.dialogWidthWide)/100;
                    int height = UiUtility.getWindowHeight() * (100 - context.getResources().getInteger(R.integer.dialogHeightWide)) / 100;
                    verticalMargin = height / 2;
                    // Assumes dialog_content's parent is a FrameLayout; any other parent type
                    // makes this cast throw.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dialogContent.getLayoutParams();
                    params.setMargins(0, verticalMargin, 0, verticalMargin);
                } else {
                    // Landscape takes the width from the short side, the window height, and splits
                    // the margin using dialogHeightWideLand.
                    int height = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialogWidthWide)/100;
                    dialogContent.getLayoutParams().width = height;

                    height = UiUtility.getWindowHeight() * (100 - context.getResources().getInteger(R.integer.dialogHeightWideLand)) / 100;

                    verticalMargin = height / 2;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dialogContent.getLayoutParams();
                    params.setMargins(0, verticalMargin, 0, verticalMargin);
                }
            }
        }
    }

  @Override
  public boolean dispatchKeyEvent(KeyEvent evt) {
    boolean consumed = false;
    if (evt.getAction() == KeyEvent.ACTION_DOWN &&
            evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Back is consumed here and never reaches Dialog's own handling; closing is left to
      // DialogManager.onStop.
      DialogManager.getInstance().onStop(context);
      if (listener != null) {
        listener.onCancel();
      }
      consumed = true;
    } else {
      // Other keys go through BaseDialog.dispatchKeyEvent, which still swallows the search key.
      consumed = super.dispatchKeyEvent(evt);
    }
    return consumed;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event){
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      Rect rect = new Rect();
      Window window = this.getWindow();
      View view = window.getDecorView();
      view.getHitRect(rect);
      // Narrows the window rect by the margins from applyLayout, so taps in the empty bands above
      // and below the content count as outside. On phone layouts verticalMargin stays 0.
      rect.top += verticalMargin;
      rect.bottom -= verticalMargin;
      if (rect.contains((int)event.getX(), (int)event.getY()) == false) {
        DialogManager.getInstance().onStop(context);
        if (listener != null) {
          listener.onCancel();
        }
      }
    }
    // The event is still delivered to the dialog after the cancel callbacks run.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The decor height is known only after layout, so the phone-layout cap is applied here; tablet
    // layouts rely on the margins from applyLayout.
    if (hasFocus && !useWideLayout) {
      int contentViewHeight = getWindow().getDecorView().getHeight();
      int maxContentHeight =
              context.getResources().getDimensionPixelSize(R.dimen.dialogMaxContentHeight);
      if (contentViewHeight > maxContentHeight) {
        // The cap only shrinks: content shorter than dialogMaxContentHeight keeps its height.
        findViewById(R.id.dialog_content).getLayoutParams().height = maxContentHeight;
      }
    }
  }

  private class ItemAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return items.length;
    }

    @Override
    public Object getItem(int position) {
      // No item objects are exposed; rows are built straight from the items array.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return items[position].id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater =
              (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Each call builds a new row by inflating the item layout into a fresh FrameLayout.
      FrameLayout frame = new FrameLayout(context);
      inflater.inflate(R.layout.choice_list_item, frame);
      ChoiceItem item = items[position];
      TextView textView = (TextView)frame.findViewById(R.id.item_title);
      textView.setText(item.titleRes);
      // The icon is drawn to the left of the title; selected items use selectedIconRes.
      if(item.selected) {
          textView.setCompoundDrawablesWithIntrinsicBounds(item.selectedIconRes, 0, 0, 0);
      } else {
          textView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
      }
      return frame;
    }
  }
}
