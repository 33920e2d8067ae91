/*
 * Builds and drives a vertical index bar. setItems spaces the given labels evenly along the bar,
 * paints tick marks into an idle and an active handle bitmap, and installs a touch listener on the
 * handle. Touch events then go through handleTouch, which clamps the finger's y to the item range,
 * picks the nearest entry, moves and relabels a bubble, and reports the entry index to the
 * listener. Release or cancel goes through resetIndicator, which restores the idle image.
 * moveHandleTo and showLabel place the thumb and badge by label, using the entries and track
 * length stored by setItems, so setItems must run first.
 */
package com.ralverio.nasneaccess.directindex;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Page jump UI control class
 */
public class NcbDirectIndexView extends RelativeLayout {

    /** Index bar type */
    private static final int TYPE_AIUEO = 0;
    /**
     * Values for the type argument of setItems; any other value, including TYPE_AIUEO, gets the
     * kana and kanji group tick layout.
     */
    private static final int TYPE_ALPHABET = 1;
    private static final int TYPE_DATE = 2;

    /** item data class */
    private class IndexEntry {
        /**
         * position is the entry's y in pixels inside the bar: the first entry sits at the top cap
         * margin and each later one is itemSpacing further down.
         */
        public IndexEntry(String label, float position) {
            this.label = label;
            this.position = position;
        }

        public String label;
        public float position;
    }

    /** indicator bitmap */
    private Bitmap idleBitmap;
    /**
     * The handle shows activeBitmap while a finger is down and idleBitmap otherwise; every
     * non-empty setItems recreates both at the full bar height.
     */
    private Bitmap activeBitmap;

    /** Index Bar Type */
    private int indexType = TYPE_AIUEO;

    /**
     * Pixel gap between neighbouring entries; it stays 0 when there is only one item.
     */
    private float itemSpacing = 0.0f;
    private List<IndexEntry> entries = new ArrayList<IndexEntry>();
    /**
     * topY and bottomY are the positions of the first and last entries; handleTouch clamps the
     * touch y to just outside this range.
     */
    private float topY;
    private float bottomY;
    /**
     * The y at which the bubble was last placed; smaller moves than 1 px from it do not reposition
     * the bubble.
     */
    private float lastTouchY = 0.0f;
    /**
     * Set only after a non-empty setItems; a later call with an empty list or a zero bar length
     * does not clear it.
     */
    private boolean ready = false;
    /**
     * trackLength is the barLength from setItems; handleOffset and badgeOffset are subtracted from
     * it so the thumb and badge for the last entry stay inside the track.
     */
    private int trackLength = 0;
    private int handleOffset = 0;
    private int badgeOffset = 0;
    /**
     * Extra vertical shift added to the bubble's top margin.
     */
    private int labelOffset;
    /**
     * Set by lockTouch and cleared by the next down, up or cancel event.
     */
    private boolean touchLocked = false;
    private DirectIndexListener listener = null;
    private Context context;

    /* (Non Javadoc)
     * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet)
     */
    public NcbDirectIndexView(Context context, AttributeSet attrs) {
        // Inflating the layout into this view supplies every child id that the methods below look
        // up with findViewById.
        super(context, attrs);

        // View inflation
        inflate(context, R.layout.ncb_directindex, this);

        this.context = getContext();
    }

    /**
     * Stretches the drawable over a new mutable bitmap of the requested size, so tick marks can
     * then be painted onto it through a Canvas.
     */
    private Bitmap createIconBitmap(int id, int width, int height) {
        Drawable d = CompatUtils.getDrawable(getContext(), id);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, width, height);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Handles a touch on the index handle.
     *
     * @param event touch event
     */
    private void handleTouch(MotionEvent event) {
        // If lockTouch ran during this gesture, it has already reset the indicator and reported
        // the release, so the reset is skipped to avoid a second onTouchStateChanged(1).
        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            if (!touchLocked) {
                resetIndicator();
            }
            touchLocked = false;
            return;
        }

        // A down event starts a new gesture and clears the lock, so a lock only covers the rest of
        // the gesture in which it was set; locked move events return here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchLocked = false;
            if (listener != null) {
                // touch started
                listener.onTouchStateChanged(0);
            }
        }
        else {
            if (touchLocked) {
                return;
            }
        }

        // Indicator moving
        float y = event.getY();
        // Clamping keeps the bubble near the bar. For example, with topY 20, a touch at y 5
        // becomes 19.9 and selects the first entry.
        if (y < topY) {
            y = topY - 0.1f;
        }
        else if (y > bottomY) {
            y = bottomY + 0.1f;
        }

        // Index band selection
        int currentIndex = entries.size() - 1;
        // The chosen entry is the first one whose position plus half a spacing lies below y; it
        // falls back to the last entry. With entries at 10, 30 and 50 (spacing 20), y 38 fails
        // 10+10 but meets 30+10 > 38, giving index 1, while y 45 gives index 2.
        float nextStep = itemSpacing / 2.0f;
        for (int i = 0; i < (entries.size() - 1); ++i) {
            if (entries.get(i).position + nextStep > y) {
                currentIndex = i;
                break;
            }
        }

        LinearLayout bubbleLayout = (LinearLayout)findViewById(R.id.ncb_directindex_bubble);
        TextView bubbleText = (TextView)findViewById(R.id.ncb_directindex_bubble_text);
        boolean touchAreaChanged = false;
        // On the first event that shows the bubble, the thumb is hidden, the active image is set,
        // and an update is forced even though y has not changed.
        if (bubbleLayout.getVisibility() != VISIBLE) {
            bubbleLayout.setVisibility(VISIBLE);
            if (indexType == TYPE_ALPHABET) {
                // Only the alphabet type shows the first and last labels while touching.
                findViewById(R.id.ncb_directindex_no1).setVisibility(VISIBLE);
                findViewById(R.id.ncb_directindex_track).setVisibility(VISIBLE);
            }
            findViewById(R.id.ncb_directindex_handle_thumb).setVisibility(GONE);

            ((ImageView)findViewById(R.id.ncb_directindex_handle)).setImageBitmap(activeBitmap);
            touchAreaChanged = true;
            lastTouchY = y;
        }

        // The bubble is moved only after a move of more than 1 px, or when it has just appeared;
        // its centre is placed at y plus labelOffset.
        if ((StrictMath.abs(y - lastTouchY) > 1.0f) || touchAreaChanged) {
            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)bubbleLayout.getLayoutParams();
            labelParams.topMargin = (int)y - (bubbleLayout.getHeight() / 2) + labelOffset;
            bubbleLayout.setLayoutParams(labelParams);
            lastTouchY = y;
            String text = entries.get(currentIndex).label;
            // The sound plays and the text changes only when the selected label differs from the
            // one already shown.
            if (!bubbleText.getText().equals(text)) {
                SoundEffectManager.getInstance().play(7);
                bubbleText.setText(text);
            }
        }

        // The listener gets the index on every handled event, even when the bubble did not move.
        if (listener != null) {
            listener.onItemSelected(currentIndex);
        }
    }

    /**
     * Shows the idle handle image again, and shows the thumb only if entries exist. It hides the
     * bubble and both end labels, then reports the release as state 1.
     */
    private void resetIndicator() {
        ((ImageView)findViewById(R.id.ncb_directindex_handle)).setImageBitmap(idleBitmap);
        if (!entries.isEmpty()) {
            findViewById(R.id.ncb_directindex_handle_thumb).setVisibility(VISIBLE);
        }
        findViewById(R.id.ncb_directindex_bubble).setVisibility(GONE);
        findViewById(R.id.ncb_directindex_no1).setVisibility(GONE);
        findViewById(R.id.ncb_directindex_track).setVisibility(GONE);
        if (listener != null) {
            // touch released
            listener.onTouchStateChanged(1);
        }
    }

    /**
     * Specify the destination letter of the index handle.
     *
     * @param text string
     */
    public void moveHandleTo(String text) {
        // Finds the first entry whose label matches the text, ignoring case. If none matches, the
        // thumb stays where it is.
        int index = -1;
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.get(i).label.equalsIgnoreCase(text)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            // Margin scales with the entry's place in the list. For example, with 5 entries, index
            // 2 gives rate 0.5, and with trackLength 400 and handleOffset 40 the top margin is
            // 180.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)((ImageView)findViewById(R.id.ncb_directindex_handle_thumb)).getLayoutParams();
            float rate = 0.0f;
            // With a single entry the rate stays 0, so the thumb sits at the top.
            if (entries.size() > 1) {
                rate = (float)index / (float)(entries.size() - 1);
            }

            lp.setMargins(0, (int)(rate * (float)(trackLength - handleOffset)), 0, 0);
        }
    }

    /**
     * Whether the index bar has been built from items.
     *
     * @return true once the index bar has been built.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Set an array of list items to show as the index-bar
     *
     * @param items an array of list items to show as entries
     * @param type index bar type
     * @param barLength bar length pixel
     * @param labelWidth bubble label width
     * @return boolean false if barLength is 0
     */
    public boolean setItems(ArrayList<String> items, int type, int barLength, int labelWidth) {
        // The entries are cleared before anything else, so a zero bar length or an empty list
        // leaves no entries behind.
        indexType = type;
        entries.clear();
        labelOffset = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_bubble_vertical_offset);
        boolean result = false;
        trackLength = barLength;
        // Sums the end border, thumb height and thumb offset, so the thumb for the last entry ends
        // inside the track.
        handleOffset = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_border_end) + getResources().getDimensionPixelSize(R.dimen.ncb_directindex_handle_thumb_height) + getResources().getDimensionPixelSize(R.dimen.ncb_directindex_handle_thumb_vertical_offset);
        badgeOffset = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_badge_thumb_height)+ getResources().getDimensionPixelSize(R.dimen.ncb_directindex_badge_thumb_vertical_offset) + getResources().getDimensionPixelSize(R.dimen.ncb_directindex_vertical_offset);
        ((LinearLayout)findViewById(R.id.ncb_directindex_no1)).setVisibility(GONE);
        ((LinearLayout)findViewById(R.id.ncb_directindex_track)).setVisibility(GONE);
        // With a zero bar length nothing is drawn and no touch listener is installed, and the
        // method returns false; every other path returns true.
        if (barLength != 0) {
            int w = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_handle_width);

            ImageView handle = (ImageView)findViewById(R.id.ncb_directindex_handle);
            handle.setScaleType(ImageView.ScaleType.MATRIX);
            // Each call replaces the handle's touch listener. The new one hides the soft keyboard,
            // hands the event to handleTouch, and consumes every event.
            handle.setOnTouchListener(
                    new OnTouchListener() {
                        /* (Non Javadoc)
                         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
                         */
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                             // hide the soft keyboard
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            handleTouch(event);
                            return true;
                        }
                    }
            );
            // With an empty list the handle, thumb, end labels and bubble are all hidden; the call
            // succeeds but does not set ready.
            if (items.isEmpty()) {
                findViewById(R.id.ncb_directindex_handle_thumb).setVisibility(GONE);
                findViewById(R.id.ncb_directindex_no1).setVisibility(GONE);
                findViewById(R.id.ncb_directindex_track).setVisibility(GONE);
                handle.setVisibility(GONE);
                ((LinearLayout)findViewById(R.id.ncb_directindex_bubble)).setVisibility(GONE);
                result = true;
            }
            else { // size is not 0
                int marginTop = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_left_pane_cap_offset);
                int marginBottom = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_right_pane_cap_offset);
                itemSpacing = 0;
                if (items.size() != 1) {
                    // For example, barLength 500 with cap margins 20 and 30 and 10 items gives
                    // (500 - 50) / 9 = 50 px per item.
                    itemSpacing = (float)(barLength - (marginTop + marginBottom)) / (float)(items.size() - 1);
                }
                // Both bitmaps are as tall as the bar; ticks are drawn onto them through the two
                // canvases, offset by the same currentOffset so they line up.
                idleBitmap = createIconBitmap(R.drawable.tp_ico_sys_index_progress_1st, w, barLength);
                Canvas idleCanvas = new Canvas(idleBitmap);
                int activeW = getResources().getDimensionPixelSize(R.dimen.ncb_directindex_handle_active_width);
                if (indexType == TYPE_ALPHABET) {
                    activeBitmap = createIconBitmap(R.drawable.tp_ico_sys_index_list_2nd_no1_bg, activeW, barLength);
                } else {
                    activeBitmap = createIconBitmap(R.drawable.tp_ico_sys_index_list_2nd_year_bg, activeW, barLength);
                }
                Canvas tickActiveCanvas = new Canvas(activeBitmap);
                float currentOffset = marginTop;
                Bitmap tickLineSmall = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_2);
                Bitmap tickLineSmallActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_2_h);
                if (indexType == TYPE_ALPHABET) {
                    Bitmap tickBig = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_1);
                    Bitmap tickBigActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_1_h);
                    int loops = getResources().getInteger(R.integer.ncb_directindex_seek_bar_year_loops);
                    int majorStep = getResources().getInteger(R.integer.ncb_directindex_seek_bar_year_major_step);
                    // The tick count does not depend on the item count. The extra tick puts marks
                    // at both ends, and every majorStep-th mark is a big one. If loops were 4 and
                    // majorStep 5, there would be 21 ticks, with big ones at 0, 5, 10, 15 and 20.
                    int tickCount = loops * majorStep + 1;
                    float nextOffset = (float)(barLength - (marginTop + marginBottom)) / (float)(tickCount - 1);
                    for (int count = 0; count < tickCount; ++count) {
                        if (count % majorStep == 0) {
                            idleCanvas.drawBitmap(tickBig, w / 2 - tickBig.getWidth() / 2, currentOffset, null);
                            tickActiveCanvas.drawBitmap(tickBigActive, activeW / 2 - tickBigActive.getWidth() / 2, currentOffset, null);
                        }
                        else { // small
                            idleCanvas.drawBitmap(tickLineSmall, w / 2 - tickLineSmall.getWidth() / 2, currentOffset, null);
                            tickActiveCanvas.drawBitmap(tickLineSmallActive, activeW / 2 - tickLineSmallActive.getWidth() / 2, currentOffset, null);
                        }
                        currentOffset += nextOffset;
                    }
                    ((TextView)findViewById(R.id.ncb_directindex_no1_label)).setText(items.get(0));

                    // The end labels show the first and last item text; they become visible only
                    // while touching.
                    TextView noLabel = (TextView)findViewById(R.id.ncb_directindex_track_label);
                    noLabel.setText(items.get(items.size() - 1));
                }
                else if (indexType == TYPE_DATE) {
                    // The date type uses the same tick layout as the alphabet type but sets no end
                    // labels.
                    Bitmap tickBig = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_1);
                    Bitmap tickBigActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_year_1_h);
                    int loops = getResources().getInteger(R.integer.ncb_directindex_seek_bar_year_loops);
                    int majorStep = getResources().getInteger(R.integer.ncb_directindex_seek_bar_year_major_step);
                    int tickCount = loops * majorStep + 1;
                    float nextOffset = (float)(barLength - (marginTop + marginBottom)) / (float)(tickCount - 1);
                    for (int count = 0; count < tickCount; ++count) {
                        if (count % majorStep == 0) {
                            idleCanvas.drawBitmap(tickBig, w / 2 - tickBig.getWidth() / 2, currentOffset, null);
                            tickActiveCanvas.drawBitmap(tickBigActive, activeW / 2 - tickBigActive.getWidth() / 2, currentOffset, null);
                        }
                        else { // small
                            idleCanvas.drawBitmap(tickLineSmall, w / 2 - tickLineSmall.getWidth() / 2, currentOffset, null);
                            tickActiveCanvas.drawBitmap(tickLineSmallActive, activeW / 2 - tickLineSmallActive.getWidth() / 2, currentOffset, null);
                        }
                        currentOffset += nextOffset;
                    }
                }
                else { // AIUEO
                    // The tick count comes from a resource, and loop scales an item index to a
                    // tick index. For example, with 40 ticks and 20 items, loop is 2, so a first
                    // Latin item at index 3 marks tick 6.
                    int tickCount = getResources().getInteger(R.integer.ncb_directindex_seek_bar_aiueo_loops);
                    float loop = (float)tickCount / (float)items.size();
                    int aiue = -1;
                    int abcd = -1;
                    int hiragana = -1;
                    int kanji = -1;
                    for (int count = 0; count < items.size(); ++count) {
                        // Empty labels have no first character and are skipped.
                        if (items.get(count).isEmpty()) {
                            continue;
                        }
                        int c = items.get(count).codePointAt(0);
                        // A group marker is set only by its first item, and only if no later group
                        // has appeared yet, so a symbol that follows a Latin item marks nothing.
                        if (c < 0x41) { // symbol
                            if ((aiue == -1) && (abcd == -1) && (hiragana == -1) && (kanji == -1)) {
                                aiue = (int)((float)count * loop);
                            }
                        }
                        else if (((0x0041 <= c) && (c <= 0x005A)) || ((0x0061 <= c) && (c <= 0x007A))) { // Latin
                            if ((abcd == -1) && (hiragana == -1) && (kanji == -1)) {
                                abcd = (int)((float)count * loop);
                            }
                        }
                        else if (((0x3041 <= c) && (c <= 0x3093)) || ((0x30A1 <= c) && (c <= 0x30F3))) { // Hiragana and Katakana
                            if ((hiragana == -1) && (kanji == -1)) {
                                hiragana = (int)((float)count * loop);
                            }
                        }
                        else if ((0x30F3 < c) && (c < 0xFB00)) { // Kanji
                            if (kanji == -1) {
                                kanji = (int)((float)count * loop);
                            }
                        }
                    }
                    // If no item fell into any group, the symbol marker goes on tick 0 so at least
                    // one group mark is drawn.
                    if ((aiue == -1) && (abcd == -1) && (hiragana == -1) && (kanji == -1)) {
                        aiue = 0;
                    }

                    // These steps first force the markers into strict order (symbol, Latin, kana,
                    // kanji), each at least one tick after the one before. They then keep kanji
                    // within the last tick and move earlier markers back if needed. For example,
                    // with 40 ticks, hiragana 39 and kanji 39, kanji becomes 40, is clamped to 39,
                    // and hiragana drops to 38.
                    if ((abcd != -1) && (aiue != -1) && (abcd <= aiue)) {
                        abcd = aiue + 1;
                    }
                    if ((hiragana != -1) && (abcd != -1) && (hiragana <= abcd)) {
                        hiragana = abcd + 1;
                    }
                    if ((kanji != -1) && (hiragana != -1) && (kanji <= hiragana)) {
                        kanji = hiragana + 1;
                    }
                    if ((kanji != -1) && (kanji >= tickCount)) {
                        kanji = tickCount - 1;
                    }
                    if ((hiragana != -1) && (kanji != -1) && (hiragana >= kanji)) {
                        hiragana = kanji - 1;
                    }
                    if ((abcd != -1) && (hiragana != -1) && (abcd >= hiragana)) {
                        abcd = hiragana - 1;
                    }

                    // Ticks are spread over the bar minus both cap margins, the same span that the
                    // entries use.
                    float nextOffset = (float)(barLength - (marginTop + marginBottom)) / (float)(tickCount - 1);
                    for (int count = 0; count < tickCount; ++count) {
                        int marginOffset = 0;
                        Bitmap tickLineLarge;
                        Bitmap tickLineLargeActive;
                        // Marker ticks use their group's image. marginOffset raises a taller image
                        // so it centres on the small tick's place; a 30 px marker over a 10 px
                        // tick is drawn 10 px higher.
                        if (count == aiue) { // symbol
                            tickLineLarge = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_aiueo_symbol);
                            tickLineLargeActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_aiueo_symbol_h);
                            marginOffset = (tickLineLarge.getHeight() - tickLineSmall.getHeight()) / 2;
                        }
                        else if (count == abcd) { // Latin
                            tickLineLarge = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_latin);
                            tickLineLargeActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_latin_h);
                            marginOffset = (tickLineLarge.getHeight() - tickLineSmall.getHeight()) / 2;
                        }
                        else if (count == hiragana) { // Hiragana/Katakana
                            tickLineLarge = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_kana);
                            tickLineLargeActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_kana_h);
                            marginOffset = (tickLineLarge.getHeight() - tickLineSmall.getHeight()) / 2;
                        }
                        else if (count == kanji) { // Kanji
                            tickLineLarge = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_kanji);
                            tickLineLargeActive = BitmapFactory.decodeResource(getResources(), R.drawable.tp_dcht_sys_index_list_2nd_kanji_h);
                            marginOffset = (tickLineLarge.getHeight() - tickLineSmall.getHeight()) / 2;
                        }
                        else { // NOT index charcter
                            tickLineLarge = tickLineSmall;
                            tickLineLargeActive = tickLineSmallActive;
                        }
                        idleCanvas.drawBitmap(tickLineLarge, w / 2 - tickLineLarge.getWidth() / 2, (currentOffset - marginOffset), null);
                        tickActiveCanvas.drawBitmap(tickLineLargeActive, activeW / 2 - tickLineLargeActive.getWidth() / 2, (currentOffset - marginOffset), null);
                        currentOffset += nextOffset;
                    }
                }
                // Sets the bubble text width to the caller's labelWidth.
                TextView dummy = (TextView)findViewById(R.id.ncb_directindex_bubble_text);
                dummy.getLayoutParams().width = labelWidth;
                // Entries start at the top margin and step down by itemSpacing. In the 500 px
                // example they sit at 20, 70, … 470, so bottomY is 470, which is barLength minus
                // the bottom margin.
                float currentY = marginTop;
                topY = marginTop;
                for (int i = 0; i < items.size(); ++i) {
                    entries.add(new IndexEntry(items.get(i), currentY));
                    currentY += itemSpacing;
                }
                bottomY = currentY - itemSpacing; // last item position

                ((ImageView)findViewById(R.id.ncb_directindex_handle)).setImageBitmap(idleBitmap);
                findViewById(R.id.ncb_directindex_handle).setVisibility(VISIBLE);
                findViewById(R.id.ncb_directindex_handle_thumb).setVisibility(VISIBLE);
                // ready is set only on this path, after the bitmaps and entries exist.
                ready = true;
                result = true;
            }
        }
        return(result);
    }

    /**
     * Index-bar touch locked
     *
     */
    public void lockTouch() {
        // Resets the indicator at once, which reports the release, and then ignores moves until
        // the next down. The following up or cancel clears the lock without a second reset.
        resetIndicator();
        touchLocked = true;
    }

    /**
     * Positions the badge at the entry matching the label, or hides it.
     *
     * @param text string
     */
    public void showLabel(String text) {
        // Looks up the label the same way as moveHandleTo, but places the badge using badgeOffset
        // and hides the badge when no label matches.
        Logger.logObject(text);
        int index = -1;
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.get(i).label.equalsIgnoreCase(text)) {
                index = i;
                break;
            }
        }

        ImageView badge = (ImageView)findViewById(R.id.ncb_directindex_badge);
        if (index != -1) {
            badge.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)badge.getLayoutParams();
            float rate = 0.0f;
            if (entries.size() > 1) {
                rate = (float)index / (float)(entries.size() - 1);
            }

            lp.setMargins(0, (int)(rate * (float)(trackLength - badgeOffset)), 0, 0);
        }
        else {
            badge.setVisibility(GONE);
        }
    }

    /** Last height reported to the listener */
    private int lastHeight = Integer.MIN_VALUE;

    /* (Non Javadoc)
     * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the last reported height lets the next measure report a height change again,
        // even if the new height is smaller.
        lastHeight = Integer.MIN_VALUE;
    }

    /* (Non Javadoc)
     * @see android.widget.RelativeLayout#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getHeight is the size from the previous layout. The listener is told only when that
        // height exceeds the last reported one and is below the window height, so repeated
        // measures of the same size fire nothing.
        int currentHeight = getHeight();
        if (listener != null) {
            if ((lastHeight < currentHeight) && (currentHeight < UiUtility.getWindowHeight())) {
                lastHeight = currentHeight;
                listener.onHeightChanged();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /* (Non-Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The handle is enabled and disabled along with this view.
        super.setEnabled(enabled);
        ((ImageView)findViewById(R.id.ncb_directindex_handle)).setEnabled(enabled);
    }

    /**
     * Set listener
     *
     * @param l listener
     */
    public void setListener(DirectIndexListener l) {
        // Every call to the listener is guarded, so a null listener simply silences the events.
        listener = l;
    }
}
