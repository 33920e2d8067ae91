/*
 * Wraps one ProgramInfo for the TV screens: either a local RecordedProgram or, when isRemote() is
 * true, a ChannelService. Most getters forward to the wrapped program or format it through
 * UiUtility. Methods that need recording-only or channel-only fields branch on isRemote() and
 * return a fixed default (0, 1, "" or false) for the other kind. Three flags are copied from a
 * RecordedProgram at construction and can be overwritten through setters; isAvailableToWatch reads
 * one of them for local items.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;

import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.GuideClient;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.RecordedProgram;

// 番組アイテムのModel
public class TvItem {

    private ProgramInfo item = null;

    private boolean recordingFlag = false;

    private boolean protectedFlag = false;

    private boolean deletableFlag = false;

    /**
     * For any other ProgramInfo, all three flags stay false until a setter is called.
     */
    public TvItem(ProgramInfo item) {
        this.item = item;
        if (item instanceof RecordedProgram) {
            this.recordingFlag = ((RecordedProgram) item).isProtectFlag();
            this.protectedFlag = ((RecordedProgram) item).isNewFlag();
            this.deletableFlag = ((RecordedProgram) item).isRecordingFlag();
        }
    }

    public ProgramInfo getItem() {
        return item;
    }

    public String getTitle(Context context) {
        String value = item.getTitle();
        // A null title becomes an empty string before symbol expansion, so callers never receive
        // null.
        return UiUtility.expandSymbols(context, (value == null ? "" : value));
    }

    public void setRecordingFlag(boolean recordingFlag) {
        this.recordingFlag = recordingFlag;
    }

    public ProgramInfo.Genre getSubItem(int index) {
        return item.getGenre(index);
    }

    /**
     * Anything that is not a RecordedProgram counts as remote. The remote branches below cast to
     * ChannelService, so a remote item of another type makes those methods throw
     * ClassCastException.
     */
    public boolean isRemote() {
        return !(this.item instanceof RecordedProgram);
    }

    public String getLabel(Context context) {
        return UiUtility.formatStartTimeAndDuration(context, item);
    }

    public void setProtectedFlag(boolean protectedFlag) {
        this.protectedFlag = protectedFlag;
    }

    public ProgramInfo.AudioComponent getDetailAt(int position) {
        return item.getAudioComponent(position);
    }

    public boolean isRecordingFlag() {
        return recordingFlag;
    }

    public String getSubtitle(Context context) {
        return UiUtility.formatTimeRangeWithDate(context, item);
    }

    public void setDeletableFlag(boolean deletableFlag) {
        this.deletableFlag = deletableFlag;
    }

    public boolean isProtectedFlag() {
        return protectedFlag;
    }

    public String getDetailText(Context context) {
        String value = item.getDescription();
        return UiUtility.expandSymbols(context, (value == null ? "" : value));
    }

    public String getChannelId() {
        return item.getServerId();
    }

    /**
     * Builds a GuideClient for the item's server and fetches the description synchronously. An
     * ErrorCodeException, a null result or a null note all yield the symbol-expanded empty string.
     */
    public String getOwnerName(Context context) {
        com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice device =
                RemoteDeviceCache.getInstance()
                        .getDeviceObject(item.getServerId());
        GuideClient guideClient = new GuideClient(device);
        ProgramInfo programInfo = null;
        try {
            programInfo = guideClient.fetchDescription(item);
        } catch (ErrorCodeException exception) {
            Logger.logException(exception);
        }
        String value = "";
        if (programInfo != null) {
            value = programInfo.getNote();
            if (value == null) {
                value = "";
            }
        }
        return UiUtility.expandSymbols(context, value);
    }

    public long getStartTime() {
        return item.getStartTime();
    }

    public long getEndTime() {
        return item.getDuration();
    }

    public int getStatusCode() {
        return item.getGenreCount();
    }

    public int getVersion() {
        return item.getAudioComponentCount();
    }

    public long getTimestamp() {
        return UiUtility.getNormalizedTime(item);
    }

    public String getName() {
        return item.getChannelName();
    }

    public int getDuration() {
        return item.getBroadcastingType();
    }

    public int getQuality() {
        return UiUtility.getRecordState(item);
    }

    public boolean isAvailableToWatch() {
        // Local items answer with deletableFlag, as set in the constructor or through its setter;
        // remote items depend on UiUtility.isMatchingSetting.
        return !isRemote() ? deletableFlag
                : UiUtility.isMatchingSetting(item);
    }

    public boolean isDownloadable() {
        // A server status code of 1 makes the item non-downloadable. Otherwise a remote item
        // returns the channel's remote inhibit flag, and a local item must be watchable and
        // accepted by DigitalContentCache.
        int code = RemoteDeviceCache.getInstance().getStatusCode(
                item.getServerId());
        boolean retval = false;
        if (code != 1) {
            if (isRemote()) {
                retval = ((ChannelService) item).isRemoteInhibitFlag();
            } else if (isAvailableToWatch()) {
                retval = DigitalContentCache.getInstance().canUse(
                        (RecordedProgram) item);
            }
        }
        return retval;
    }

    public int getCode() {
        int value = 0;
        if (!isRemote()) {
            // Remote items report 0 here and an empty string from getPath.
            value = ((RecordedProgram) item).getBitrateMobile();
        }
        return value;
    }

    public String getPath() {
        String value = "";
        if (!isRemote()) {
            value = ((RecordedProgram) item).getProgramId();
        }
        return value;
    }

    public int getKind() {
        return isRemote() ? ((ChannelService) item).getServiceId()
                : ((RecordedProgram) item).getServiceId();
    }

    public long getTotalSize() {
        long size = 0;
        if (!isRemote()) {
            RecordedProgram recording = (RecordedProgram) item;
            // Sum of the three stored sizes, e.g. 1000 + 200 + 5 = 1205; remote items report 0.
            size = recording.getMainSize() + recording.getMobileSize()
                    + recording.getThumbSize();
        }
        return size;
    }

    public boolean isPremium() {
        Logger.logFlag(isRemote());
        boolean retval = false;
        if (isRemote()) {
            retval = ((ChannelService) item).isTemporaryServiceFlag();
        }
        return retval;
    }

    public int getLevel() {
        Logger.logFlag(isRemote());
        // Local items report 1 here, unlike the 0 defaults of the neighbouring getters.
        int retval = 1;
        if (isRemote()) {
            retval = ((ChannelService) item).getServiceType();
        }
        return retval;
    }

    public int getCategory() {
        Logger.logFlag(isRemote());
        int retval = 0;
        if (isRemote()) {
            retval = ((ChannelService) item).getTransportStreamId();
        }
        return retval;
    }

    public String getLabelText() {
        Logger.logFlag(isRemote());
        String retval = "";
        if (isRemote()) {
            retval = ((ChannelService) item).getServiceProviderName();
        }
        return retval;
    }

}
