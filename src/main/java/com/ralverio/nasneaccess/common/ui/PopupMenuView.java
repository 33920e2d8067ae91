/*
 * Builds a popup menu as a vertical list of rows from MenuItem entries, with dotted divider images
 * between rows, and passes the id of the tapped item to a SelectionListener. anchorPosition sets
 * the background and padding side. On the first size change it also sets whether the view is
 * placed below or above anchor.y and which grow animation plays. When that animation ends it calls
 * UiUtility.resetRefreshDeadline. Each item's id is also used as its view id, so the click handler
 * gets the item back from the clicked view.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;

public class PopupMenuView extends LinearLayout {
    /**
     * label and headerRes are string resource ids passed to setText, and iconRes is a drawable id
     * shown to the left of the label. A headerRes of -1 means the row has no header.
     */
    public static class MenuItem {
        public int id;
        public int iconRes;
        public int label;
        public int headerRes;
        public boolean enabled;
        public boolean selected;

        public MenuItem(int id, int iconRes, int label, int headerRes, boolean enabled, boolean selected) {
            this.id = id;
            this.iconRes = iconRes;
            this.label = label;
            this.headerRes = headerRes;
            this.enabled = enabled;
            this.selected = selected;

        }

        /**
         * Sets headerRes to -1, so items built with this constructor get no header text.
         */
        public MenuItem(final int id, final int iconRes, final int label,
                        final boolean enabled, final boolean selected) {
            this.id = id;
            this.iconRes = iconRes;
            this.label = label;
            this.headerRes = -1;
            this.enabled = enabled;
            this.selected = selected;
        }
    }

    public interface SelectionListener {
        void onSelect(int id);
    }

    /**
     * Makes onSizeChanged position and animate the view only once, on its first size change.
     */
    private boolean animationPending = true;
    private Context context = null;
    /**
     * The constructor tests for 1 (bg_pop_up_un, bottom padding) and treats any other value as
     * bg_pop_up with top padding. onSizeChanged tests for 0 (below the anchor) and treats any
     * other value as above it.
     */
    private int anchorPosition = 0;
    private Point anchor = null;

    private SelectionListener listener = null;

    public PopupMenuView(Context context, int anchorPosition, Point anchor, MenuItem[] items,
                         SelectionListener listener) {

        super(context);

        // Dimensions are read in pixels. The int casts truncate the float values returned by
        // getDimension.
        int itemHeightDef = (int) context.getResources().getDimension(R.dimen.pop_up_content_item_height);
        float labelSizeDef = context.getResources().getDimension(R.dimen.pop_up_content_label_text_size);
        float headerSizeDef = context.getResources().getDimension(R.dimen.pop_up_content_header_text_size);
        int drawablePadDef = (int) context.getResources().getDimension(R.dimen.pop_up_content_label_drawable_padding);
        int verticalMarginDef = (int) context.getResources().getDimension(R.dimen.pop_up_content_vertical_margin);

        animationPending = true;

        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        View.inflate(context, R.layout.custom_pop_up_menu, this);

        // load background image
        LinearLayout content = (LinearLayout) findViewById(R.id.pop_up_content_layout);
        if (anchorPosition == 1) {
            content.setBackgroundResource(R.drawable.bg_pop_up_un);
            content.setPadding(0, 0, 0, verticalMarginDef);
        } else {
            content.setBackgroundResource(R.drawable.bg_pop_up);
            content.setPadding(0, verticalMarginDef, 0, 0);
        }

        // build items
        for (int i = 0; i < items.length; ++i) {
            RelativeLayout row = new RelativeLayout(context);

            // The header shares the RelativeLayout row with the label view, and both get full
            // width and itemHeightDef height, so they overlap. The header is right-aligned with
            // drawablePadDef padding, while the label sits on the left after its icon.
            if (items[i].headerRes != -1) {
                TextView header = new TextView(context);
                header.setEnabled(items[i].enabled);
                header.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                header.setPadding(0, 0, drawablePadDef, 0);
                header.setText(items[i].headerRes);
                if (items[i].enabled) {
                    header.setTextColor(CompatUtils.getColor(context, R.color.pop_up_content_text));
                } else {
                    header.setTextColor(CompatUtils.getColor(context, R.color.pop_up_content_text_disable));
                }
                header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizeDef);
                header.setTypeface(Typeface.DEFAULT);

                row.addView(header, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        itemHeightDef));
            }

            TextView view = new TextView(context);
            ///
            /// Use item id as view id
            ///
            view.setId(items[i].id);
            view.setEnabled(items[i].enabled);
            view.setSelected(items[i].selected);
            view.setCompoundDrawablePadding(drawablePadDef);
            view.setCompoundDrawablesWithIntrinsicBounds(items[i].iconRes, 0, 0, 0);
            view.setBackgroundResource(R.drawable.popup_item_selector);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setText(items[i].label);
            if (items[i].enabled) {
                view.setTextColor(CompatUtils.getColor(context, R.color.pop_up_content_text));
            } else {
                view.setTextColor(CompatUtils.getColor(context, R.color.pop_up_content_text_disable));
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSizeDef);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            ///
            /// Click listener
            ///
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are dropped while UiUtility.shouldRefresh() is false, which includes
                    // before the opening animation has ended.
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }
                    onItemSelected(v.getId());
                }
            });
            row.addView(view, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    itemHeightDef));

            // Each row is itemHeightDef tall, with separate left and right side margins taken from
            // dimension resources.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    itemHeightDef);
            params.leftMargin = (int) context.getResources().getDimension(R.dimen.pop_up_content_size_side_market);
            params.rightMargin = (int) context.getResources().getDimension(R.dimen.pop_up_content_size_side_margin_right);
            content.addView(row, params);

            // A divider follows every row except the last, so n items produce n-1 dividers. For
            // example, 3 items give rows and dividers in the order row, line, row, line, row.
            if (i < items.length - 1) {
                ImageView line = new ImageView(context);
                line.setImageResource(R.drawable.dots_line);
                line.setScaleType(ImageView.ScaleType.FIT_XY);
                params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = params.rightMargin = context.getResources().
                        getDimensionPixelSize(R.dimen.pop_up_divider_side_margin);
                content.addView(line, params);
            }
        }

        // These fields are set only after all rows are built. Clicks and onSizeChanged read them
        // later, not during construction.
        this.context = context;
        this.anchorPosition = anchorPosition;
        this.anchor = anchor;
        this.listener = listener;
    }

    private void onItemSelected(int resId) {
        Logger.logWarning("PopupMenu", "select message :" + String.valueOf(resId));
        if (listener != null) {
            listener.onSelect(resId);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.logWarning("PopupView", "onSizeChanged :" + String.valueOf(h));
        // layout() places the view directly against anchor.y. Example with anchor.y 500 and h 300:
        // position 0 spans 500 to 800, and any other position spans 200 to 500. The animation is
        // the left-side one when anchor.x is in the left half, for example anchor.x 300 with w
        // 1080, since 300 < 540.
        if (animationPending) {
            Animation animation;
            if (anchorPosition == 0) {
                layout(0, anchor.y, w, anchor.y + h);
                if (anchor.x < w / 2) {
                    animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom_left_to_top_right);
                } else {
                    animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom_right_to_top_left);
                }
            } else {
                layout(0, anchor.y - h, w, anchor.y);
                if (anchor.x < w / 2) {
                    animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_top_left_to_bottom_right);
                } else {
                    animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_top_right_to_bottom_left);
                }
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    UiUtility.resetRefreshDeadline();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
            // Cleared so that later size changes keep the normal layout and do not replay the
            // animation.
            animationPending = false;
        }
    }
}
