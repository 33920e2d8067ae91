/*
 * Shows an information panel for one content group and runs move, copy, save or delete on the
 * group's audio items. A worker thread reads the group's title, counts, duration, release years
 * and artist names, posts the text to the UI through a Handler, and then loads a cropped thumbnail
 * with a stack overlay; the four buttons stay disabled until that text is shown. Save and delete
 * page the audio item ids out of MediaRepository on a worker thread and hand them to MediaCopyTask
 * or BatchDeleteTask, whose callbacks post UI work. When a task reports a status code, onStatus
 * blocks the worker on a lock until the user dismisses a dialog, whose listener writes the shared
 * result field that onStatus then returns. The cancelled, failed, partial and stopped flags are
 * reset at the start of each operation and are read at the end to choose the final message.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.BackgroundTask.TaskCallback;
import com.ralverio.nasneaccess.common.BatchDeleteTask;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MediaCopyTask;
import com.ralverio.nasneaccess.common.SearchCriterion;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GroupInformationDialog
    extends Dialog
{
    /**
     * Tag passed to Logger when each button click is logged.
     */
    private static final String LOG_TAG = "NcbGroupInformationDialog";

    /**
     * Upper bound on artist names listed; loadInformation asks for one more than this so it can
     * tell that more exist and append the "others" string.
     */
    private final int   maxNames    = 10;
    /**
     * Upper bound on release years listed; like maxNames, one extra year is requested to detect
     * overflow.
     */
    private final int   maxDates    = 3;
    /**
     * Group titles longer than this are cut to this many characters in the delete confirmation,
     * then the "others" string is appended.
     */
    private final int   maxNameLength = 80;

    private Context     context     = null;
    private ContentGroup group      = null;
    private OnFinishedListener listener = null;
    /**
     * Outcome flags written from task callbacks on worker threads and read in Handler runnables on
     * the UI thread; onSaveClicked and onDeleteClicked reset them before each run.
     */
    private boolean cancelled   = false;
    private boolean failed      = false;
    private boolean partial     = false;
    private boolean stopped     = false;
    private boolean errorReported = false;
    /**
     * Answer from the last status dialog; a dismiss listener writes it on the UI thread just
     * before notifyAll, and onStatus returns it to the running task after its wait ends.
     */
    private int     result;

    private TextView    copyButton  = null;
    private TextView    moveButton  = null;
    private TextView    saveButton  = null;
    private TextView    deleteButton = null;
    /**
     * Last percentage pushed to the progress dialog; onItemProgress posts only when the
     * whole-number percentage changes, and onMessage sets it back to 0 for each new file.
     */
    private int         progress    = 0;
    private ProgressDialog2     progressDialog = null;
    /**
     * Copy task of the current save; the Cancel button calls cancel on it and the final onProgress
     * runnable sets it back to null.
     */
    private MediaCopyTask   saveTask   = null;

    /**
     * Last status code seen by onStatus during a save; a value of -2 makes the partial outcome
     * also call the finish listener.
     */
    private int lastResult = 0;


    /**
     * Only stores the arguments; the view is built and the information is loaded in onCreate.
     */
    public GroupInformationDialog(Context context, ContentGroup group, OnFinishedListener listener)
    {
        super(context, R.style.StyleMessageBox);
        this.context = context;
        this.group   = group;
        this.listener = listener;
    }

    /**
     * Inflates the button panel and wires each of the four buttons so that its action runs only
     * when UiUtility.shouldRefresh returns true. The buttons are disabled on return; the UI
     * runnable in loadInformation enables them after the group's details are on screen, so no
     * action can start before the information has loaded.
     */
    private View buildView()
    {
        UiUtility.extendRefreshDeadline();

        LayoutInflater  inflater    = getLayoutInflater();

        // Inflated without a parent; onCreate adds the returned view to the ncb_content frame.
        View    content = inflater.inflate(R.layout.ncb_dialog_buttons_info, null);

        moveButton = (TextView)content.findViewById(R.id.ncb_text_move);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UiUtility.shouldRefresh()) {
                    onMoveClicked();
                }
            }
        });
        
        copyButton = (TextView)content.findViewById(R.id.ncb_text_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UiUtility.shouldRefresh()) {
                    onCopyClicked();
                }
            }
        });
        
        saveButton = (TextView)content.findViewById(R.id.ncb_text_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UiUtility.shouldRefresh()) {
                    onSaveClicked();
                }
            }
        });
        
        deleteButton = (TextView)content.findViewById(R.id.ncb_text_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UiUtility.shouldRefresh()) {
                    onDeleteClicked();
                }
            }
        });
        
        setButtonsEnabled(false);
        
        return content;
    }

    /**
     * One-button message whose OK ends the status bar file operation and hides the current dialog
     * through DialogManager; unlike showMessageAndNotify it does not call the finish listener.
     */
    private void showMessage(int messageId)
    {
        BaseDialog dialog = DialogFactory.createButtonDialog(
            context,
            1,
            messageId,
            new ButtonInfo(R.string.ncb_button_ok, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    StatusbarManager.getInstance().finishFileOperation();
                    DialogManager.getInstance().onStop(context);
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Runs only when the bUseDim resource is true. Each side of the background is a resource
     * percentage of a window side, and in landscape the sides are swapped so the panel keeps its
     * portrait proportions. For example, a 1280x720 window with a height percentage of 90 gives
     * 1152 px, more than 720 less the status bar allowance, so the height is recomputed from the
     * separate landscape percentage of 720.
     */
    private void updateLayoutSize(Context context)
    {
        if (context.getResources().getBoolean(R.bool.bUseDim)) {
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
            View    background = findViewById(R.id.ncb_background);
            if(background != null) {
                if(UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
                    background.getLayoutParams().width = UiUtility.getWindowWidth()*context.getResources().getInteger(R.integer.ncb_dialog_buttons_info_scale_width)/100;
                    background.getLayoutParams().height = UiUtility.getWindowHeight()*context.getResources().getInteger(R.integer.ncb_dialog_buttons_info_scale_height)/100;
                }
                else {
                    background.getLayoutParams().width = UiUtility.getWindowHeight()*context.getResources().getInteger(R.integer.ncb_dialog_buttons_info_scale_width)/100;
                    background.getLayoutParams().height = UiUtility.getWindowWidth()*context.getResources().getInteger(R.integer.ncb_dialog_buttons_info_scale_height)/100;
                    
                    // Allowance of 25 dp for the status bar, rounded up to whole pixels; at
                    // density 1.5 this is ceil(37.5) = 38 px.
                    int     statusbarHeight = (int)Math.ceil(25*context.getResources().getDisplayMetrics().density);
                    if(background.getLayoutParams().height > UiUtility.getWindowHeight() - statusbarHeight) {
                        background.getLayoutParams().height = UiUtility.getWindowHeight()*context.getResources().getInteger(R.integer.ncb_dialog_buttons_info_scale_height_landscape)/100;
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by loadInformation. For a group that is not a folder it
     * takes the thumbnail of the group's first item, trying ThumbnailLoader's item thumbnail and
     * then its device thumbnail, and uses the group's title count for the overlay. For a folder it
     * uses the group's own thumbnail and a count of 1. The bitmap is cropped to the target
     * ImageView's layout size, and all view changes are then posted to the UI thread.
     */
    private void loadThumbnail(final ContentGroup group, final Handler handler)
    {
        final Bitmap    bitmap;
        final long      count;
        if(group.isNotFolder()) {
            // Asks for at most one item; an empty list leaves no item, so the placeholder image is
            // used.
            List<TrackItem> items = group.getItems(context, 1, false);
            TrackItem   item = items.isEmpty() ? null : items.get(0);
            if(item != null) {
                if(item.hasThumbnail()) {
                    Drawable drawable;
                    drawable = ThumbnailLoader.getThumbnailForItem(item);
                    if(drawable == null) {
                        drawable = ThumbnailLoader.getDeviceThumbnail(item);
                    }
                    if(drawable != null) {
                        ImageView   target = (ImageView)findViewById(R.id.ncb_image_background);
                        // The layout may not be attached yet; wait and try again
                        if (target == null) {
                            // Sleeps 200 ms on the worker thread and calls itself again, so the
                            // whole lookup repeats until the image view can be found.
                            SystemClock.sleep(200);
                            loadThumbnail(group, handler);
                            return;
                        }
                        // The drawable is cast to BitmapDrawable, and its bitmap is cropped to the
                        // width and height set in the target's layout parameters.
                        bitmap = UiUtility.createCroppedThumbnail(context, ((BitmapDrawable)drawable).getBitmap(), target.getLayoutParams().width, target.getLayoutParams().height);
                    }
                    else {
                        bitmap = null;
                    }
                }
                else {
                    bitmap = null;
                }
            }
            else {
                bitmap = null;
            }
            // This count later picks the stacked-thumbnail overlay.
            count = this.group.getTitleCount(true);
        }
        else {
            ImageView   target = (ImageView)findViewById(R.id.ncb_image_background);
            // Same 200 ms wait-and-retry as the item branch, done before the folder thumbnail is
            // fetched.
            if(target == null) {
                SystemClock.sleep(200);
                loadThumbnail(group, handler);
                return;
            }
            Bitmap  thumbnail = this.group.getThumbnail(context, true);
            if(thumbnail != null) {
                bitmap = UiUtility.createCroppedThumbnail(context, thumbnail, target.getLayoutParams().width, target.getLayoutParams().height);
            }
            else {
                bitmap = null;
            }
            // A count of 1 leaves the overlay hidden.
            count = 1;
        }

        // The views are changed only inside this runnable because the method itself runs off the
        // UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView   target = (ImageView)findViewById(R.id.ncb_image_background);
                target.setVisibility(View.VISIBLE);
                // A null bitmap (no item, no thumbnail, or a failed load) falls back to the
                // default thumbnail resource.
                if(bitmap == null) {
                    target.setImageResource(R.drawable.ncb_bg_thumbnail);
                }
                else {
                    target.setImageBitmap(bitmap);
                }

                ImageView   overlay = (ImageView)findViewById(R.id.ncb_image_background_overlay);
                // Groups of type 1 never show the overlay; the same type check controls the artist
                // line in loadInformation.
                if(GroupInformationDialog.this.group.getType() == 1) {
                    overlay.setVisibility(View.GONE);
                } else {
                    // -1 means no overlay. Counts 2, 3 and 4 have their own images and any count
                    // of 5 or more shares one; for example, a count of 7 selects
                    // ncb_img_thumbnail_thin_many, while 0 or 1 hides the overlay.
                    int resourceId = -1;
                    if(count == 2) {
                        resourceId = R.drawable.ncb_img_thumbnail_thin_two;
                    }
                    else if(count == 3) {
                        resourceId = R.drawable.ncb_img_thumbnail_thin_three;
                    }
                    else if(count == 4) {
                        resourceId = R.drawable.ncb_img_thumbnail_thin_four;
                    }
                    else if(count >= 5) {
                        resourceId = R.drawable.ncb_img_thumbnail_thin_many;
                    }
                    if(resourceId != -1) {
                        overlay.setVisibility(View.VISIBLE);
                        overlay.setImageResource(resourceId);
                    }
                    else {
                        overlay.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * One-button icon dialog that ends a blocked onStatus call: on dismiss it stores resultCode in
     * result, hides itself, and then wakes the worker waiting on lock. Result is written before
     * notifyAll so that the worker reads the answer once it wakes.
     */
    private void showResultDialog(final Object lock, int type, String message, final int resultCode)
    {
        BaseDialog dialog = DialogFactory.createIconDialog(
            context,
            type,
            message,
            new ButtonInfo(R.string.ncb_button_ok, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    result = resultCode;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Three-way status dialog: Continue stores 2, Stop stores 1 and sets stopped, and Retry stores
     * 3. Each choice then notifies lock, and the stored value becomes the return value of
     * onStatus.
     */
    private void showChoiceDialog(final Object lock, String message)
    {
        BaseDialog dialog = DialogFactory.createAltStyledDialog(
            context,
            message,
            true,
            new ButtonInfo(R.string.ncb_button_alt_continue, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    result = 2;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }),
            new ButtonInfo(R.string.ncb_button_alt_stop, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    stopped = true;
                    result = 1;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }),
            new ButtonInfo(R.string.ncb_button_alt_retry, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    result = 3;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    private void setButtonsEnabled(boolean enable)
    {
        moveButton.setEnabled(enable);
        copyButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
    }

    /**
     * Builds a query that selects only the sync id column, applies the group's own filter and an
     * audio media type filter, and reads ids in pages of 1000 until a page comes back empty. For
     * example, 2350 ids arrive as 1000, 1000 and 350, and the read at offset 2350 returns nothing,
     * which ends the loop. Returns null when no id was found; both callers treat that as a
     * file-not-found outcome.
     */
    private int[] collectItemIds(ContentGroup group)
    {
        ArrayList<Integer>  subIds = new ArrayList<Integer>();
        ContentQuery    countParameter = new ContentQuery();
        countParameter.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        countParameter.setLimit(1000);
        List<Integer>   items = new ArrayList<Integer>();
        // The where clause is cleared first so that only the group filter and the audio type
        // restrict the query.
        countParameter.clearWhere();
        group.applyFilter(countParameter);
        countParameter.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
        int offset = 0;
        // Fetch the ids page by page until an empty page is returned
        while(true) {
            subIds.clear();
            countParameter.setOffset(offset);
            // fillIds adds into subIds, which is cleared at the top of every pass, so each pass
            // sees one page only.
            MediaRepository.getInstance().fillIds(subIds, countParameter);
            if(subIds.isEmpty()) {
                break;
            }
            items.addAll(subIds);
            // The offset advances by the number of ids actually returned, so a short page does not
            // skip rows.
            offset += subIds.size();
        }
        if(items.isEmpty()) {
            return null;
        }

        // The boxed list is copied into a primitive array because the task constructors take
        // int[].
        int[]   itemIds = new int[items.size()];
        for(int count=0; count < items.size(); count++) {
            itemIds[count] = items.get(count);
        }
        return itemIds;
    }

    /**
     * Creates the Handler on the calling thread, which is the UI thread when called from onCreate,
     * then starts a worker that does all repository reads. The worker posts the finished detail
     * text first and then calls loadThumbnail, which posts its image runnable to the same handler
     * later, so the text appears before the thumbnail.
     */
    private void loadInformation()
    {
        final Handler   handler = new Handler();
        Thread  thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String    title           = group.getDisplayName(context);
                final long      titleCount      = group.getTotalCount(true);
                final long      playTime        = group.getTotalDuration(true);
                // One year more than maxDates is requested so that the loop below can tell whether
                // to append "others".
                final List<Long>    releasedAt = group.getReleaseTimes(maxDates + 1, true);
                
                String  detail = "\n";
                // The artist line is built only for groups of type 1.
                if(group.getType() == 1) {
                    String  defaultName = context.getString(R.string.no_artist_info);
                    List<String>    artists = group.getArtistNames(maxNames + 1, defaultName, true);
                    String  artistString = "";
                    if(artists != null) {
                        // Names equal to the default placeholder are skipped. Reaching index
                        // maxNames means an eleventh name was returned, so ", others" is appended
                        // and the loop stops.
                        for(int count=0; count < artists.size(); count++) {
                            if(count == maxNames) {
                                artistString += ", " + context.getString(R.string.others);
                                break;
                            }
                            if(artists.get(count).compareTo(defaultName) != 0) {
                                if(count != 0) {
                                    artistString += ", ";
                                }
                                artistString += artists.get(count);
                            }
                        }
                    }
                    // With no usable names the artist line is left out entirely.
                    if(!artistString.isEmpty()) {
                        detail += String.format(context.getString(R.string.group_tracks), artistString) + "\n";
                    }
                }
                detail += String.format(context.getString(R.string.group_songs), titleCount) + "\n";
                detail += String.format(context.getString(R.string.group_duration), UiUtility.formatDuration(context, playTime)) + "\n";
                String  dateString = "";
                // Entries equal to Long.MIN_VALUE are skipped, and each other entry is reduced to
                // its calendar year plus the year suffix string. For example, four returned dates
                // give three years followed by ", others".
                for(int count=0; count < releasedAt.size(); count++) {
                    if(count == maxDates) {
                        dateString += ", " + context.getString(R.string.others);
                        break;
                    }
                    if(releasedAt.get(count) != Long.MIN_VALUE) {
                        if(count != 0) {
                            dateString += ", ";
                        }
                        // The year is taken in the device's default time zone and locale through
                        // Calendar.getInstance.
                        Calendar    calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(releasedAt.get(count));
                        String  yearString = String.valueOf(calendar.get(Calendar.YEAR)) + context.getString(R.string.year);
                        
                        dateString += yearString;
                    }
                }
                if(!dateString.isEmpty()) {
                    detail += String.format(context.getString(R.string.group_release), dateString) + "\n";
                }
                // Groups not of type 1 get a line with their title count instead of the artist
                // line.
                if(group.getType() != 1) {
                    long    groupCount = group.getTitleCount(true);
                    detail += String.format(context.getString(R.string.group_condition), groupCount) + "\n";
                }
                detail += "\n";
                
                final String    finalDetail = detail;
                // On the UI thread: enlarges the title frame to its dimension resource, inflates
                // the detail layout into it, fills in the title and detail text, shows the frame
                // image, hides the spinner started in onCreate, and enables the buttons.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout  title_frame = (RelativeLayout)findViewById(R.id.ncb_title_frame);
                        ViewGroup.LayoutParams   layout = title_frame.getLayoutParams();
                        layout.height = (int)context.getResources().getDimension(R.dimen.ncb_dialog_buttons_info_title_height);
                        title_frame.setLayoutParams(layout);
                        // Inflating with title_frame as the root attaches the layout and returns
                        // title_frame, so the title text is found under it.
                        View    content = getLayoutInflater().inflate(R.layout.ncb_dialog_buttons_info_detail, title_frame);
                        TextView    titleText = (TextView)content.findViewById(R.id.ncb_title_text);
                        titleText.setText(title);
                        titleText.requestFocus();
                        ImageView   frame = (ImageView)findViewById(R.id.ncb_image_frame);
                        frame.setVisibility(View.VISIBLE);
                        ImageView   progress = (ImageView)findViewById(R.id.ncb_image_progress);
                        progress.setVisibility(View.GONE);
                        
                        TextView    detailText = (TextView)findViewById(R.id.ncb_detail_text);
                        detailText.setText(finalDetail);
                        setButtonsEnabled(true);
                    }
                });
                
                loadThumbnail(group, handler);
            }
        });
        thread.start();
    }

    /**
     * Same one-button message as showMessage, but after OK it also calls the finish listener when
     * one was given; used for the final states of delete and for some save endings.
     */
    private void showMessageAndNotify(int messageId)
    {
        BaseDialog dialog = DialogFactory.createButtonDialog(
            context,
            1,
            messageId,
            new ButtonInfo(R.string.ncb_button_ok, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    StatusbarManager.getInstance().finishFileOperation();
                    DialogManager.getInstance().onStop(context);
                    if(listener != null) {
                        listener.onFinished();
                    }
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Status dialog used only for code -12 during a save: Settings stores 4, Stop stores 1 and
     * sets stopped, Retry stores 3; each choice then wakes the worker waiting on lock.
     */
    private void showSaveErrorDialog(final Object lock, String message)
    {
        BaseDialog dialog = DialogFactory.createAltStyledDialog(
            context,
            message,
            true,
            new ButtonInfo(R.string.ncb_button_alt_settings, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    result = 4;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }),
            new ButtonInfo(R.string.ncb_button_alt_stop, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    stopped = true;
                    result = 1;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }),
            new ButtonInfo(R.string.ncb_button_alt_retry, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    result = 3;
                    DialogManager.getInstance().onStop(context);
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Saves a list state made of the group's summary criterion, then opens folder selection with
     * the move title and confirmation strings. If saving the state fails, it shows the miniupa_050
     * message instead.
     */
    private void onMoveClicked()
    {
        Logger.logWarning(LOG_TAG, "onClickMove");
        SoundEffectManager.getInstance().play(0);

        List<SearchCriterion>   criteria = getSelectedItems();

        if(UiUtility.saveListState(context, 1, criteria, 3)) {
            ActionDispatcher.getInstance().openFolderSelect(
                context,
                R.string.ui_browser_move          ,
                R.string.ui_browser_move_confirm_0,
                0, null, null);
        }
        else {
            showMessage(R.string.miniupa_050);
        }
    }

    /**
     * Same flow as onMoveClicked, but passes 2 to saveListState and opens folder selection with
     * the copy strings.
     */
    private void onCopyClicked()
    {
        Logger.logWarning(LOG_TAG, "onClickCopy");
        SoundEffectManager.getInstance().play(0);

        List<SearchCriterion>   criteria = getSelectedItems();

        if(UiUtility.saveListState(context, 2, criteria, 3)) {
            ActionDispatcher.getInstance().openFolderSelect(
                context,
                R.string.ui_browser_copy          ,
                R.string.ui_browser_copy_confirm_0,
                0, null, null);
        }
        else {
            showMessage(R.string.miniupa_050);
        }
    }

    /**
     * Hides this dialog, resets the outcome flags, and asks for confirmation naming the group.
     * Delete starts a status bar operation and a wait dialog, then a worker gathers the ids and
     * runs BatchDeleteTask. Cancel brings this dialog back.
     */
    private void onDeleteClicked()
    {
        Logger.logWarning(LOG_TAG, "onClickDelete");
        SoundEffectManager.getInstance().play(0);

        DialogManager.getInstance().onStop(context);
        partial = false;
        failed = false;
        stopped = false;
        errorReported = false;
        final Handler handler = new Handler();
        String  title = group.getDisplayName(context);
        // For example, a 100-character title is shown as its first 80 characters followed by the
        // "others" string.
        if(title.length() > maxNameLength) {
            title = title.substring(0, maxNameLength) + context.getString(R.string.others);
        }
        String  message = String.format(context.getString(R.string.item_deletion_confirm), title);
        BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(
            context,
            message,
            new ButtonInfo(R.string.ncb_button_delete, 0, false, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    // The status bar operation starts only after the user confirms, so cancelling
                    // never leaves one running.
                    StatusbarManager.getInstance().startFileOperation(4);
                    DialogManager.getInstance().onStop(context);
                    final BaseDialog waitDialog = DialogFactory.createMessageDialog(
                        context,
                        R.string.wait_ui_message);
                    DialogManager.getInstance().tryShow(waitDialog, context);
                    
                    Thread  deleteThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The paged id reads run on this worker rather than the UI thread.
                            int[]   ids = collectItemIds(group);
                            if(ids != null) {
                                BatchDeleteTask  task = new BatchDeleteTask(ids, new TaskCallback() {
                                    @Override
                                    public void onTotal(long count) {
                                    }
                                    
                                    @Override
                                    public void onStart() {
                                    }
                                    
                                    @Override
                                    public void onStep(long position, long total) {
                                    }
                                    
                                    @Override
                                    public void onPause() {
                                        // Marks the run as partial; the final message then reports
                                        // a partial delete ahead of any other outcome.
                                        partial = true;
                                    }
                                    
                                    // Treated as the end of the delete: stops the status bar
                                    // operation and posts the closing message. Partial wins;
                                    // otherwise stopped picks item_delete_stopped when failed is
                                    // set and copy_error_other when it is not; otherwise the
                                    // delete is reported complete. For example, pressing Stop in a
                                    // status dialog followed by an onEnd that sets failed gives
                                    // item_delete_stopped.
                                    @Override
                                    public void onProgress(long position, long total) {
                                        StatusbarManager.getInstance().stopFileOperation();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogManager.getInstance().onStop(context);
                                                int messageId = R.string.item_delete_complete;
                                                if(partial) {
                                                    messageId = R.string.item_delete_partial;
                                                }
                                                else if(stopped) {
                                                    messageId = failed ? R.string.item_delete_stopped : R.string.copy_error_other;
                                                }
                                                showMessageAndNotify(messageId);
                                            }
                                        });
                                    }
                                    
                                    @Override
                                    public void onMessage(String path, String name) {
                                        // errorReported is set by onStatus and cleared here; onEnd
                                        // reads it to decide whether to set failed.
                                        errorReported = false;
                                    }
                                    
                                    @Override
                                    public void onItemProgress(long position, long total) {
                                    }
                                    
                                    @Override
                                    public void onEnd() {
                                        if(!errorReported) {
                                            failed = true;
                                        }
                                    }
                                    
                                    @Override
                                    public int onStatus(String path, String name, final int code) {
                                        StatusbarManager.getInstance().pauseFileOperation();
                                        
                                        // A new lock for each status pairs one wait with the one
                                        // dialog posted for it.
                                        final Object    lock = new Object();
                                        errorReported = true;
                                        String  message = "";
                                        // Codes -11, -20 and -2 have their own messages; -30 and
                                        // every other code share copy_error_other.
                                        if(code == -11) {
                                            message = context.getResources().getString(R.string.copy_error_file_not_found);
                                        }
                                        else if(code == -20) {
                                            message = context.getResources().getString(R.string.copy_error_access_denied);
                                        }
                                        else if(code == -30) {
                                            message = context.getResources().getString(R.string.copy_error_other);
                                        }
                                        else if(code == -2) {
                                            message = context.getResources().getString(R.string.preparing_cancelled);
                                        }
                                        else {
                                            message = context.getResources().getString(R.string.copy_error_other);
                                        }
                                        
                                        final String    finalMessage = message;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogManager.getInstance().onStop(context);
                                                // Code -2 offers only OK, which stores 3 and marks
                                                // the run as stopped; every other code gets the
                                                // Continue/Stop/Retry choice.
                                                if(code == -2) {
                                                    stopped = true;
                                                    showResultDialog(lock, 1, finalMessage, 3);
                                                }
                                                else {
                                                    showChoiceDialog(lock, finalMessage);
                                                }
                                            }
                                        });
                
                                        // Block the worker until the user answers the dialog
                                        synchronized(lock) {
                                            try {
                                                lock.wait();
                                            } catch (InterruptedException e) {
                                                // If interrupted, the wait is only logged, and the
                                                // method goes on to return whatever result currently
                                                // holds.
                                                Logger.logException(e);
                                            }
                                        }
                                        
                                        StatusbarManager.getInstance().resumeFileOperation();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The wait dialog is shown again because the status
                                                // dialog was shown after onStop hid it.
                                                DialogManager.getInstance().tryShow(waitDialog, context);
                                            }
                                        });
                                        
                                        return result;
                                    }
                                });
                                // Runs with the collected ids; the callbacks above carry every
                                // later UI update.
                                task.start(context);
                            }
                            else {
                                // No audio ids matched the group, so the operation ends at once
                                // with a file-not-found message and the finish listener.
                                StatusbarManager.getInstance().stopFileOperation();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().onStop(context);
                                        showMessageAndNotify(R.string.copy_error_file_not_found);
                                    }
                                });
                            }
                        }
                    });
                    deleteThread.start();
                }
            }),
            new ButtonInfo(R.string.ncb_button_alt_cancel, 1, true, new DismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    DialogManager.getInstance().onStop(context);
                    DialogManager.getInstance().tryShow(GroupInformationDialog.this, context);
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Starts a status bar operation, hides this dialog, resets the outcome flags and counters, and
     * shows a preparing message. A worker then gathers the ids and runs MediaCopyTask. Its onStart
     * replaces the message with a paged progress dialog, onMessage and onItemProgress update that
     * dialog, onStatus blocks for the user's choice, and onProgress picks the closing message.
     */
    private void onSaveClicked()
    {
        Logger.logWarning(LOG_TAG, "onClickSave");
        StatusbarManager.getInstance().startFileOperation(3);
        SoundEffectManager.getInstance().play(0);

        DialogManager.getInstance().onStop(context);
        cancelled = false;
        failed = false;
        partial = false;
        stopped = false;
        progress = 0;
        lastResult = 0;
        final Handler   handler = new Handler();
        final BaseDialog dialog = DialogFactory.createMessageDialog(
            context,
            R.string.preparing_save_items);
        DialogManager.getInstance().tryShow(dialog, context);

        Thread  thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int[]   ids = collectItemIds(group);
                if(ids != null) {
                    // Assigned on the worker before start, so the Cancel button created in onStart
                    // can reach the task.
                    saveTask = new MediaCopyTask(ids, new TaskCallback() {
                        @Override
                        public void onTotal(long count) {
                        }
                        
                        @Override
                        public void onStart() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().onStop(context);
                                    // Created on the UI thread in onStart; the later onMessage and
                                    // onItemProgress runnables update this dialog.
                                    progressDialog = DialogFactory.createThreeButtonDialog(
                                        context, 
                                        R.string.preparing_save_items,
                                        new ButtonInfo(R.string.ncb_progress_next, 1, false, new DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dialog) {
                                                ((ProgressDialog2)dialog).showPage(1, context.getString(R.string.ncb_notice_save_audio));
                                            }
                                        }),
                                        new ButtonInfo(R.string.ncb_button_cancel, 0, false, new DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dialog) {
                                                DialogManager.getInstance().onStop(context);
                                                // Set before cancelling so that the later onProgress
                                                // runnable skips its own message, since the
                                                // cancellation notice is already shown here.
                                                cancelled = true;
                                                saveTask.cancel();
                                                showMessage(R.string.group_save_cancelled);
                                            }
                                        }),
                                        new ButtonInfo(R.string.ncb_progress_prev, 1, false, new DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dialog) {
                                                ((ProgressDialog2)dialog).showPage(0, context.getString(R.string.ncb_notice_save_wait));
                                            }
                                        }));
                                    progressDialog.showPage(0, context.getString(R.string.ncb_notice_save_wait));
                                    DialogManager.getInstance().tryShow(progressDialog, context);
                                }
                            });
                        }
                        
                        @Override
                        public void onStep(long position, long total) {
                        }
                        
                        @Override
                        public void onPause() {
                            partial = true;
                        }
                        
                        @Override
                        public void onProgress(long position, long total) {
                            StatusbarManager.getInstance().stopFileOperation();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(!cancelled) {
                                        DialogManager.getInstance().onStop(context);
                                        if(!partial) {
                                            if(stopped) {
                                                if(failed) {
                                                    showMessage(R.string.group_save_some_save_failed);
                                                }
                                                else {
                                                    showMessage(R.string.storage_error_other);
                                                }
                                            }
                                            else {
                                                showMessage(R.string.miniupa_016);
                                            }
                                        } else {
                                            if(lastResult == -2) {
                                                showMessageAndNotify(R.string.group_save_cancelled);
                                            }
                                            else {
                                                showMessage(R.string.group_save_cancelled);
                                            }
                                        }
                                    }
                                    saveTask = null;
                                    progressDialog = null;
                                }
                            });
                        }
                        
                        @Override
                        public void onMessage(String path, String name) {
                            // The display path is built on the worker; the UI runnable shows it
                            // and resets the bar to 0 for the new file.
                            final String    fileName = UiUtility.expandSharePath(path, name);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(fileName);
                                    progress = 0;
                                    progressDialog.setProgress(progress);
                                }
                            });
                        }
                        
                        @Override
                        public void onItemProgress(long position, long total) {
                            // Float division times 100, truncated by the cast; for example, 512 of
                            // 2048 bytes gives 25. With total 0, 0/0 is NaN and casts to 0, while
                            // a positive position over 0 is Infinity and casts to
                            // Integer.MAX_VALUE.
                            int currentProgress = (int)((float)position/total*100);
                            // Posting only on a change caps the UI updates at one per whole
                            // percent for each file.
                            if(progress != currentProgress) {
                                progress = currentProgress;
                                final int percent = currentProgress;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress(percent);
                                    }
                                });
                            }
                        }
                        
                        @Override
                        public void onEnd() {
                            // Unlike the delete callbacks, any end of the copy sets failed, which
                            // onProgress reads only when the run was also stopped.
                            failed = true;
                        }
                        
                        @Override
                        public int onStatus(String path, String name, final int code) {
                            StatusbarManager.getInstance().pauseFileOperation();
                            // Kept for onProgress, which checks for -2 when the run ends
                            // partially.
                            lastResult = code;
                            
                            final Object    lock = new Object();
                            String  message = "";
                            if(code == -11) {
                                message = context.getResources().getString(R.string.storage_error_file_not_found);
                            }
                            else if(code == -12) {
                                Logger.logFlag(path != null && name != null);
                                String  fileName = UiUtility.expandSharePath(path, name);
                                int position = fileName.lastIndexOf(File.separator) + 1;
                                Logger.logFlag(position < fileName.length());
                                String  shortName = fileName.substring(position);
                                shortName = UiUtility.shortenWithPrefix(shortName, context.getString(R.string.others), context.getResources().getInteger(R.integer.ncb_size_remote_save_file_length));
                                String[]    args = new String[1];
                                args[0] = shortName;
                                message = String.format(context.getResources().getString(R.string.storage_error_access_denied_share), args);
                            }
                            else if(code == -20) {
                                message = context.getResources().getString(R.string.storage_error_access_denied);
                            }
                            else if(code == -13) {
                                message = context.getResources().getString(R.string.storage_error_no_response);
                            }
                            else if(code == -30) {
                                message = context.getResources().getString(R.string.storage_error_other);
                            }
                            else if(code == -2) {
                                message = context.getResources().getString(R.string.preparing_cancelled);
                            }
                            else {
                                message = context.getResources().getString(R.string.storage_error_other);
                            }
                            
                            final String    finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().onStop(context);
                                    // Code -2 shows an OK-only dialog returning 3 and marks the
                                    // run as stopped, code -12 offers Settings/Stop/Retry, and
                                    // every other code offers Continue/Stop/Retry.
                                    if(code == -2) {
                                        stopped = true;
                                        showResultDialog(lock, 1, finalMessage, 3);
                                    }
                                    else if(code == -12) {
                                        showSaveErrorDialog(lock, finalMessage);
                                    }
                                    else {
                                        showChoiceDialog(lock, finalMessage);
                                    }
                                }
                            });
    
                            // Block the worker until the user answers the dialog
                            synchronized(lock) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    Logger.logException(e);
                                }
                            }
                            
                            StatusbarManager.getInstance().resumeFileOperation();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The progress dialog comes back after the status dialog,
                                    // which had replaced it through onStop.
                                    DialogManager.getInstance().tryShow(progressDialog, context);
                                }
                            });
                            
                            return result;
                        }
                    });
                    saveTask.start(context);
                }
                else {
                    // No ids were found, so the save ends at once with
                    // storage_error_file_not_found and the finish listener.
                    StatusbarManager.getInstance().stopFileOperation();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.getInstance().onStop(context);
                            showMessageAndNotify(R.string.storage_error_file_not_found);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Move and copy act on a single criterion, the group's summary.
     */
    private List<SearchCriterion> getSelectedItems()
    {
        List<SearchCriterion>   criteria = new ArrayList<SearchCriterion>();
        criteria.add(group.getSummary());
        return criteria;
    }

    /**
     * Recomputes the background size from the current window size.
     */
    public void applyConfiguration(Configuration newConfig)
    {
        updateLayoutSize(getContext());
    }

    @Override
    public void dismiss()
    {
        // Plays sound effect 11 on every dismissal, then lets Dialog dismiss normally.
        SoundEffectManager.getInstance().play(11);
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A Back key press hides the dialog through DialogManager rather than Dialog's own cancel,
        // and the event is consumed; a Back key release falls through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            DialogManager.getInstance().onStop(context);
            return true;
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
            return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // setCanceledOnTouchOutside(false) turns off Dialog's own outside handling, so a press
        // outside the decor view's hit rect is handled here by DialogManager; the event is still
        // passed on to super.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect    rect = new Rect();
            getWindow().getDecorView().getHitRect(rect);
            if(!rect.contains((int)event.getX(), (int)event.getY())) {
                DialogManager.getInstance().onStop(context);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must come before setContentView, so the title bar is removed before
        // the frame layout is set.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ncb_dialog);
        setCanceledOnTouchOutside(false);
        updateLayoutSize(context);
        FrameLayout   content = (FrameLayout) findViewById(R.id.ncb_content);
        // The button panel goes into the ncb_content frame; its buttons start disabled until
        // loadInformation has posted its details.
        content.addView(buildView());

        final ImageView progress = (ImageView)findViewById(R.id.ncb_image_progress);
        if(progress != null){
            // Posted so the animation runs once the view is attached; stop followed by start
            // restarts it from its first frame.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable)progress.getDrawable()).stop();
                    ((AnimationDrawable)progress.getDrawable()).start();
                }
            });
        }

        // Started last, after the view tree exists, because its UI runnable looks up views by id.
        loadInformation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Sizing is redone every time the dialog is shown again, and the volume keys then control
        // the music stream while it is in front.
        updateLayoutSize(context);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Called from showMessageAndNotify when the user closes the final message of a delete or of
     * some save outcomes.
     */
    public interface OnFinishedListener
    {
        public void onFinished();
    }
}
