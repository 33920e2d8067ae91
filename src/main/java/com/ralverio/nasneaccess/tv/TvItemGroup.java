/*
 * Groups TvItems for one row of the TV screens and derives the row's title, icons and membership
 * test from an integer kind. Kind 2 groups items by the year and month of their start time. Kind 3
 * is a genre row chosen by subtype. Kind 4 is a row for the device whose id is key. Kind 5 groups
 * items sharing a timestamp and channel name. Most per-kind decisions read only the first item, so
 * items must be added before titles, large icons or matches are asked for. Each of the two bitmaps
 * is rebuilt only when missing or when forced; IconLoader always forces the large one.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

// 番組アイテムのグループのModel
public class TvItemGroup {

    /**
     * Selects the behaviour of every switch below. Values 2, 3, 4 and 5 are handled; any other
     * value only logs and falls back to defaults.
     */
    private int kind;

    /**
     * Genre code used by kind 3. It stays -1 when the group is built without one, which the genre
     * switches treat as unknown.
     */
    private int subtype = -1;

    /**
     * Device id for kind 4, passed to RemoteDeviceCache. It is also what getName() returns while
     * the group is empty.
     */
    private String key = "";

    private List<TvItem> items = new ArrayList<TvItem>();

    private Bitmap smallIcon = null;

    /**
     * Last result of loadLargeIcon. It can be null, e.g. for a kind-2 group with a local first
     * item.
     */
    private Bitmap cachedIcon = null;

    public TvItemGroup(int kind) {
        this.kind = kind;
    }

    public TvItemGroup(int kind, int subtype) {
        this.kind = kind;
        this.subtype = subtype;
    }

    public TvItemGroup(int kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    public int getKind() {
        return kind;
    }

    public Bitmap loadSmallIcon(Context context, boolean forced) {
        // Only kind 4 builds an icon. Kinds 2, 3 and 5 return smallIcon as it is, which stays null
        // because nothing else in this class sets it.
        if ((smallIcon == null) || forced) {
            com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice device = null;
            switch (kind) {
            case 2:
            case 3:
            case 5:
                // no op
                break;
            case 4:
                smallIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.default_person_icon);
                // The device thumbnail replaces the default only when the device's status code is
                // nonzero; a TelepathyException2 keeps the default.
                if (RemoteDeviceCache.getInstance().getStatusCode(key) != 0) {
                    try {
                        device =
                                RemoteDeviceCache.getInstance().getDeviceObject(
                                        key);
                        smallIcon =
                                device.loadThumbnail(com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.ThumbnailFormat.SMALL_PNG);
                    } catch (TelepathyException2 exception) {
                        Logger.logException(exception);
                    }
                }
                break;
            default:
                // not reached
                Logger.logVoid();
                break;
            }
        }
        return smallIcon;
    }

    public String getTitle(Context context) {
        String title = "";
        TvItem prototype = null;
        String message = null;
        Calendar calendar = null;
        switch (kind) {
        case 4:
            title = RemoteDeviceCache.getInstance().getDeviceName(key);
            break;
        case 5:
            // Empty kind-5 and kind-2 groups keep the empty title; otherwise only the first item
            // is consulted.
            if (!items.isEmpty()) {
                prototype = items.get(0);
                message = context.getString(R.string.NCBTV_M31_2);
                long timestamp = prototype.getTimestamp();
                title = String.format(message, timestamp) + "    "
                        + prototype.getName();
            }
            break;
        case 2:
            if (!items.isEmpty()) {
                prototype = items.get(0);
                if (prototype.isRemote()) {
                    title = context.getString(R.string.recording_my_list);
                } else {
                    long timestamp = prototype.getStartTime();
                    calendar = UiUtility.getRoundedCalendar(timestamp);
                    message =
                            context.getString(R.string.bookmark_add_notice_subtitle);
                    // Calendar.MONTH is zero-based, so a rounded start time in March gives 2 + 1 =
                    // 3 to the pattern.
                    title = String.format(message, calendar.get(
                            Calendar.MONTH) + 1);
                }
            }
            break;
        case 3:
            // Subtypes 12 to 14, negative values and values above 18 fall to the default and leave
            // the title empty.
            switch (subtype) {
            case 0:
                title = context.getString(R.string.genre_news);
                break;
            case 1:
                title = context.getString(R.string.genre_sports);
                break;
            case 2:
                title = context.getString(R.string.genre_infomation);
                break;
            case 3:
                title = context.getString(R.string.genre_drama);
                break;
            case 4:
                title = context.getString(R.string.genre_music);
                break;
            case 5:
                title = context.getString(R.string.genre_variety);
                break;
            case 6:
                title = context.getString(R.string.genre_movie);
                break;
            case 7:
                title = context.getString(R.string.genre_anime);
                break;
            case 8:
                title = context.getString(R.string.genre_documentary);
                break;
            case 9:
                title = context.getString(R.string.genre_theater);
                break;
            case 10:
                title = context.getString(R.string.genre_education);
                break;
            case 11:
                title = context.getString(R.string.genre_welfare);
                break;
            case 15:
                title = context.getString(R.string.genre_other);
                break;
            case 16:
                title = context.getString(R.string.genre_premium);
                break;
            case 17:
                title = context.getString(R.string.genre_free);
                break;
            case 18:
                title = context.getString(R.string.genre_radio);
                break;
            default:
                // not reached
                Logger.logVoid();
                break;
            }
            break;
        default:
            // not reached
            Logger.logVoid();
            break;
        }
        return title;
    }

    public void addItem(TvItem item) {
        items.add(item);
    }

    public void addItems(List<TvItem> items) {
        this.items.addAll(items);
    }

    public Bitmap loadLargeIcon(Context context, boolean forced) {
        // forced rebuilds even when an icon is cached. For a kind the switch does not handle, the
        // previous cachedIcon is returned unchanged.
        if ((cachedIcon == null) || forced) {
            TvItem prototype = null;
            com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice device = null;
            int itemKind = -1;
            long timestamp = 0;
            int duration = -1;
            String name = "";
            Bitmap bitmap = null;
            int largeResId = R.drawable.default_person_icon_large;
            switch (kind) {
            case 4:
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.default_person_icon);
                if (RemoteDeviceCache.getInstance().getStatusCode(key) != 0) {
                    try {
                        device =
                                RemoteDeviceCache.getInstance().getDeviceObject(
                                        key);
                        bitmap =
                                device.loadThumbnail(com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.ThumbnailFormat.SMALL_PNG);
                    } catch (TelepathyException2 exception) {
                        Logger.logException(exception);
                    }
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.default_person_icon);
                }
                // The default person icon is used if the device returns no icon; the copy is
                // mutable and separate from the small icon.
                cachedIcon = bitmap.copy(bitmap.getConfig(), true);
                break;
            case 2:
                // Needs at least one item. A local first item leaves cachedIcon null because
                // IconLoader, guided by hasPendingItem, loads that item's own thumbnail instead.
                if (items.get(0).isRemote()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.thumbnail_default_large);
                    cachedIcon = UiUtility.createFramedThumbnail(context,
                            bitmap);
                } else {
                    cachedIcon = null;
                }
                break;
            case 5:
                // Needs at least one item. The cached thumbnail is looked up by the first item's
                // channel id and its getDuration, getKind and getTimestamp values; a missing one
                // falls back to the bundled large default.
                prototype = items.get(0);
                itemKind = prototype.getKind();
                timestamp = prototype.getTimestamp();
                duration = prototype.getDuration();
                name = prototype.getChannelId();
                bitmap =
                        ThumbnailCache.getInstance().getThumbnail(name,
                                duration, itemKind, timestamp);
                if (bitmap == null) {
                    bitmap =
                            BitmapFactory.decodeResource(
                                    context.getResources(),
                                    R.drawable.thumbnail_default_large);
                }
                cachedIcon =
                        UiUtility.createFramedThumbnail(context, bitmap);
                break;
            case 3:
                // Subtypes 17 and 18 keep default_person_icon_large from its initial value, and
                // unknown subtypes switch to thumbnail_default.
                switch (subtype) {
                case 0:
                    largeResId = R.drawable.genre_news_large;
                    break;
                case 1:
                    largeResId = R.drawable.genre_sports_large;
                    break;
                case 2:
                    largeResId = R.drawable.genre_infomation_large;
                    break;
                case 3:
                    largeResId = R.drawable.genre_drama_large;
                    break;
                case 4:
                    largeResId = R.drawable.genre_music_large;
                    break;
                case 5:
                    largeResId = R.drawable.genre_variety_large;
                    break;
                case 6:
                    largeResId = R.drawable.genre_movie_large;
                    break;
                case 7:
                    largeResId = R.drawable.genre_anime_large;
                    break;
                case 8:
                    largeResId = R.drawable.genre_documentary_large;
                    break;
                case 9:
                    largeResId = R.drawable.genre_theater_large;
                    break;
                case 10:
                    largeResId = R.drawable.genre_education_large;
                    break;
                case 11:
                    largeResId = R.drawable.genre_welfare_large;
                    break;
                case 15:
                    largeResId = R.drawable.genre_other_large;
                    break;
                case 16:
                    largeResId = R.drawable.premium_large;
                    break;
                case 17:
                case 18:
                    break;
                default:
                    // not reached
                    largeResId = R.drawable.thumbnail_default;
                    Logger.logVoid();
                    break;
                }
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        largeResId);
                // Genre icons use the alternate frame, while kinds 2 and 5 use
                // createFramedThumbnail.
                cachedIcon = UiUtility.createAlternateFrameThumbnail(context,
                        bitmap);
                break;
            default:
                // not reached
                Logger.logVoid();
                break;
            }
        }
        return cachedIcon;
    }

    public List<TvItem> getItems() {
        return items;
    }

    /**
     * An empty group never matches, and neither does any kind other than 2 or 5. Kind 2 compares
     * year and month of the rounded start times, so the same month in different years does not
     * match. Kind 5 needs an equal normalized timestamp and an identical channel name.
     */
    public boolean matchesItem(TvItem target) {
        boolean status = false;
        if (!items.isEmpty()) {
            TvItem prototype =
                    null;
            switch (kind) {
            case 2:
                Calendar one =
                        UiUtility.getRoundedCalendar(items.get(0).getStartTime());
                Calendar other =
                        UiUtility.getRoundedCalendar(target.getStartTime());
                status =
                        (one.get(Calendar.YEAR) == other.get(Calendar.YEAR))
                                && (one.get(Calendar.MONTH) == other.get(
                                        Calendar.MONTH));
                break;
            case 5:
                prototype = items.get(0);
                status =
                        (prototype.getTimestamp() == target.getTimestamp())
                                && (prototype.getName().compareTo(
                                        target.getName()) == 0);
                break;
            default:
                // not reached
                Logger.logVoid();
                break;
            }
        }
        return status;
    }

    public String getName() {
        // Falls back to key only while the group is empty. After that the first item's server id
        // is returned, and IconLoader uses it for its ThumbnailCache and RemoteDeviceCache
        // lookups.
        String name = key;
        if (!items.isEmpty()) {
            name = items.get(0).getChannelId();
        }
        return name;
    }

    public int getSubtype() {
        return subtype;
    }

    /**
     * Returns the index of the first local item, or the list size when there is none. For example,
     * [remote, remote, local, remote] gives 2 and an empty group gives 0.
     */
    public int indexOfFirstUnread() {
        int unread = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isRemote()) {
                unread = i;
                break;
            }
        }
        return unread;
    }

    /**
     * Counts from that index to the end, remote items after it included: the example above gives 4
     * - 2 = 2, and a group with no local item gives 0.
     */
    public int countUnread() {
        return items.size() - indexOfFirstUnread();
    }

    public boolean hasProtectedItem() {
        // Stops at the first item whose protected flag is set; an empty group yields false.
        boolean protectedItem = false;
        Iterator<TvItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            TvItem prototype = iterator.next();
            if (prototype.isProtectedFlag()) {
                protectedItem = true;
                break;
            }
        }
        return protectedItem;
    }

    public int getIconResId() {
        // item_card_motion_09 survives only for kind-3 subtypes 17 and 18. Kind 4, unknown
        // subtypes and unknown kinds return 0.
        int resId = R.drawable.item_card_motion_09;
        switch (kind) {
        case 2:
            resId = R.drawable.mylist_activity_icon;
            break;
        case 3:
            switch (subtype) {
            case 0:
                resId = R.drawable.genre_news_icon;
                break;
            case 1:
                resId = R.drawable.genre_sports_icon;
                break;
            case 2:
                resId = R.drawable.genre_infomation_icon;
                break;
            case 3:
                resId = R.drawable.genre_drama_icon;
                break;
            case 4:
                resId = R.drawable.genre_music_icon;
                break;
            case 5:
                resId = R.drawable.genre_variety_icon;
                break;
            case 6:
                resId = R.drawable.genre_movie_icon;
                break;
            case 7:
                resId = R.drawable.genre_anime_icon;
                break;
            case 8:
                resId = R.drawable.genre_documentary_icon;
                break;
            case 9:
                resId = R.drawable.genre_theater_icon;
                break;
            case 10:
                resId = R.drawable.genre_education_icon;
                break;
            case 11:
                resId = R.drawable.genre_welfare_icon;
                break;
            case 15:
                resId = R.drawable.genre_other_icon;
                break;
            case 16:
                resId = R.drawable.genre_premium_icon;
                break;
            case 17:
            case 18:
                break;
            default:
                // not reached
                Logger.logVoid();
                resId = 0;
                break;
            }
            break;
        case 4:
            resId = 0;
            break;
        case 5:
            resId = R.drawable.downloaded_activity_icon;
            break;
        default:
            // not reached
            resId = 0;
            Logger.logVoid();
            break;
        }
        return resId;
    }

    public boolean hasPendingItem() {
        boolean pending = false;
        // For kind 2 this needs at least one item. It is true only when the first item is local,
        // which sends IconLoader to load that item's thumbnail.
        if (kind == 2) {
            if (!(items.get(0).isRemote())) {
                pending = true;
            }
        }
        return pending;
    }

}
