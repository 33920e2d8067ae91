/*
 * Fetches recorded titles, channel lists, channel details and reservations from a remote device
 * and turns the JSON replies into ProgramInfo objects. Each public method builds a fresh
 * NcbWebApiAccessor over the stored session, issues one kind of request, reads getResponseJson,
 * and parses the body only when its errorcode is 0. The single-item and reservation lookups make
 * one attempt and return null, an empty list or a new object without a note when it fails. The
 * channel-list and full recorded-list fetches loop with a retry counter and return null once it is
 * spent. Items parsed from JSON are constructed with the session's device key.
 */
package com.ralverio.nasneaccess.guide;

import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GuideClient {
    /**
     * Device session used by every request: it is handed to each new accessor, and its device key
     * is given to every item parsed from a reply.
     */
    private RemoteDevice session = null;
    /**
     * JSON key read from every reply; a value of 0 is the only one treated as success, and any
     * other value skips parsing.
     */
    private final String errorCodeKey = "errorcode";
    /**
     * Read only from the first successful recorded-list page; later pages do not update the total.
     */
    private final String totalMatchesKey = "totalMatches";
    /**
     * Key of the channel count in channel-list replies; it is only logged beside the array length,
     * and the returned list size follows the array.
     */
    private final String numberKey = "number";
    /**
     * Key of the page size reported by recorded-list replies; fetchAllItems advances its offset by
     * this value.
     */
    private final String numberReturnedKey = "numberReturned";
    /**
     * Key of the long description that fetchDescription puts into the note; a reply without it
     * raises a JSONException, which is swallowed and leaves the note unset.
     */
    private final String descriptionLongKey = "descriptionLong";

    /**
     * Stores the session as given; no request is made until a fetch method is called.
     */
    public GuideClient (RemoteDevice session_)
    {
        this.session = session_;
    }

    /** 番組の詳細情報の取得 (録画済み番組またはチャンネル)
     * @param programInfo
     * @return 詳細情報を含むProgramInfo
     * */
    public ProgramInfo fetchProgram(ProgramInfo programInfo) throws ErrorCodeException {
        Logger.logObject(session);
        Logger.logObject(programInfo);

        // Stays null unless every check passes, so a failed request, a null body, a nonzero
        // errorcode, a JSON error or an item array whose length is not exactly 1 all give null. An
        // ErrorCodeException is not caught here and reaches the caller.
        ProgramInfo ret = null;
        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        // This is an exact class match, and the else branch casts to ChannelService, so the
        // argument must be exactly a RecordedProgram or a ChannelService.
        if (programInfo.getClass() == RecordedProgram.class) {
            if (accessor.requestRecordedTitle(((RecordedProgram)programInfo).getProgramId())) {
                JSONObject resJson = accessor.getResponseJson();
                if (resJson != null) {
                    try {
                        int errorCode = resJson.getInt(errorCodeKey);
                        if (errorCode == 0) {
                            JSONArray jsonArray = resJson.getJSONArray("item");
                            // The lookup is by one program id, so only a single-item array is
                            // accepted; zero or several items leave the result null.
                            if (jsonArray.length() == 1) {
                                JSONObject json = jsonArray.getJSONObject(0);
                                ret = new RecordedProgram(session.getDeviceKey(), json);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        else {
            // The channel is looked up by the network, transport stream and service id taken from
            // the argument.
            if (accessor.requestChannelInfo(((ChannelService)programInfo).getNetworkId(),
                    ((ChannelService)programInfo).getTransportStreamId(),
                    ((ChannelService)programInfo).getServiceId())) {
                JSONObject resJson = accessor.getResponseJson();
                if (resJson != null) {
                    try {
                        int errorCode = resJson.getInt(errorCodeKey);
                        if (errorCode == 0) {
                            // Channel replies carry one object under channel rather than an item
                            // array, so no length check applies.
                            JSONObject json = resJson.getJSONObject("channel");
                            ret = new ChannelService(session.getDeviceKey(), json);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return ret;
    }

    /** チャンネル一覧(種別2)の取得
     * @return ChannelServiceのList
     * */
    public List<ProgramInfo> fetchChannelsOfType2() {
        Logger.logObject(session);

        // One accessor is reused for every attempt within this call.
        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();

        // Each failure with retry at 10 or below increments it, and a failure at 11 returns null.
        // That allows at most 12 requests, sent with no pause between them.
        int retry = 0;

        while(true) {
            try {
                // A false result is treated as a failed attempt and charged to the retry budget.
                if (!accessor.requestChannelList(2)) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }

                JSONObject resJson = accessor.getResponseJson();
                if (resJson == null) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }
                try {
                    if (resJson.getInt(errorCodeKey) == 0) {
                        int number = resJson.getInt(numberKey);
                        JSONArray jsonArray = resJson.getJSONArray("channel");

                        // Logs the parsed count beside the reported number; the two are not
                        // compared.
                        Logger.logInts(jsonArray.length(), number);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new ChannelService(session.getDeviceKey(), json);
                            result.add(info);
                        }
                        // Success leaves the loop. An empty channel array gives an empty list, not
                        // null.
                        break;
                    }
                    // A nonzero errorcode counts against the same retry budget before looping again.
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                } catch (JSONException ignored) {
                }
            }
            catch (ErrorCodeException e) {
                Logger.logException(e);
            }
            // Reached after a swallowed JSONException or a logged ErrorCodeException; each costs
            // one retry, the same as a failed request.
            if (retry > 10)
                return null;
            retry++;
        }
        return result;
    }

    /** チャンネル一覧(種別3)の取得
     * @return ChannelServiceのList
     * */
    public List<ProgramInfo> fetchChannelsOfType3() {
        Logger.logObject(session);

        // Same retry and parsing rules as fetchChannelsOfType2, requesting list type 3.
        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();

        int retry = 0;

        while(true) {
            try {
                if (!accessor.requestChannelList(3)) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }

                JSONObject resJson = accessor.getResponseJson();
                if (resJson == null) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }
                try {
                    if (resJson.getInt(errorCodeKey) == 0) {
                        int number = resJson.getInt(numberKey);
                        JSONArray jsonArray = resJson.getJSONArray("channel");

                        Logger.logInts(jsonArray.length(), number);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new ChannelService(session.getDeviceKey(), json);
                            result.add(info);
                        }
                        break;
                    }
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                } catch (JSONException ignored) {
                }
            }
            catch (ErrorCodeException e) {
                Logger.logException(e);
            }
            if (retry > 10)
                return null;
            retry++;
        }
        return result;
    }

    /** チャンネル一覧(種別4)の取得
     * @return ChannelServiceのList
     * */
    public List<ProgramInfo> fetchChannelsOfType4() {
        Logger.logObject(session);

        // Same retry and parsing rules as fetchChannelsOfType2, requesting list type 4.
        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();

        int retry = 0;

        while(true) {
            try {
                if (!accessor.requestChannelList(4)) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }

                JSONObject resJson = accessor.getResponseJson();
                if (resJson == null) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }
                try {
                    if (resJson.getInt(errorCodeKey) == 0) {
                        int number = resJson.getInt(numberKey);
                        JSONArray jsonArray = resJson.getJSONArray("channel");

                        Logger.logInts(jsonArray.length(), number);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new ChannelService(session.getDeviceKey(), json);
                            result.add(info);
                        }

                        break;
                    }
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                } catch (JSONException ignored) {
                }
            }
            catch (ErrorCodeException e) {
                Logger.logException(e);
            }
            if (retry > 10)
                return null;
            retry++;
        }
        return result;
    }

    /** チャンネル一覧(種別99)の取得
     * @return ChannelServiceのList
     * */
    public List<ProgramInfo> fetchChannelsOfType99() {
        Logger.logObject(session);

        // Same retry and parsing rules as fetchChannelsOfType2, requesting list type 99.
        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();

        int retry = 0;

        while(true) {
            try {
                if (!accessor.requestChannelList(99)) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }

                JSONObject resJson = accessor.getResponseJson();
                if (resJson == null) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }
                try {
                    if (resJson.getInt(errorCodeKey) == 0) {
                        int number = resJson.getInt(numberKey);
                        JSONArray jsonArray = resJson.getJSONArray("channel");

                        Logger.logInts(jsonArray.length(), number);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new ChannelService(session.getDeviceKey(), json);
                            result.add(info);
                        }

                        break;
                    }
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                } catch (JSONException ignored) {
                }
            }
            catch (ErrorCodeException e) {
                Logger.logException(e);
            }
            if (retry > 10)
                return null;
            retry++;
        }
        return result;
    }

    /** 予約番組一覧の取得
     * @param programType
     * @return 予約情報をProgramInfoに変換したList
     * */
    public List<ProgramInfo> fetchItemsByType(int programType) throws ErrorCodeException {
        Logger.logObject(session);

        // This list is returned even on failure, so callers get an empty list, never null, when
        // the request fails, the body is null, errorcode is nonzero or parsing fails.
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();

        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        // Single attempt with no retry, unlike the channel-list fetches.
        if (accessor.requestReservedList(programType)) {
            JSONObject resJson = accessor.getResponseJson();
            if (resJson != null) {
                try {
                    int errorCode = resJson.getInt(errorCodeKey);
                    if (errorCode == 0) {
                        JSONArray jsonArray = resJson.getJSONArray("item");
                        // A JSONException partway through stops parsing and returns the items
                        // already added.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new ReservedProgram(session.getDeviceKey(), json);
                            result.add(info);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * 録画済み番組またはチャンネルの詳細を取得し、概要を追加する。
     * @param programInfo
     * @return 概要が追加されたProgramInfo
     */
    public ProgramInfo fetchDescription(ProgramInfo programInfo) throws ErrorCodeException {
        Logger.logObject(session);
        Logger.logObject(programInfo);

        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);

        // Always a newly constructed object of the argument's kind, so this method never returns
        // null. setNote is called on that object, not on the argument.
        ProgramInfo ret;
        // Same exact-class dispatch as fetchProgram, with the same requirement that anything not
        // exactly a RecordedProgram is a ChannelService.
        if (programInfo.getClass() == RecordedProgram.class) {
            ret = new RecordedProgram((RecordedProgram)programInfo);
            if (accessor.requestRecordedTitle(((RecordedProgram)programInfo).getProgramId())) {
                JSONObject resJson = accessor.getResponseJson();
                if (resJson != null) {
                    try {
                        int errorCode = resJson.getInt(errorCodeKey);
                        if (errorCode == 0) {
                            JSONArray jsonArray = resJson.getJSONArray("item");
                            if (jsonArray.length() == 1) {
                                JSONObject json = jsonArray.getJSONObject(0);
                                // Only the note is set from the reply; if any check fails, the
                                // object is returned as its constructor built it.
                                ret.setNote(json.getString(descriptionLongKey));
                            }
                        }
                    }
                    catch (JSONException ignored){
                    }
                }
            }
        }
        else {
            ret = new ChannelService((ChannelService) programInfo);
            if (accessor.requestChannelInfo(((ChannelService)programInfo).getNetworkId(),
                    ((ChannelService)programInfo).getTransportStreamId(),
                    ((ChannelService)programInfo).getServiceId())) {
                JSONObject resJson = accessor.getResponseJson();
                if (resJson != null) {
                    try {
                        int errorCode = resJson.getInt(errorCodeKey);
                        if (errorCode == 0) {
                            JSONObject json = resJson.getJSONObject("channel");
                            ret.setNote(json.getString(descriptionLongKey));
                        }
                    }
                    catch (JSONException ignored){
                    }
                }
            }
        }
        return ret;
    }

    /** 録画済み番組全件の取得
     * @return 録画済み番組をProgramInfoに変換したList
     * */
    public List<ProgramInfo> fetchAllItems() {
        Logger.logObject(session);

        NcbWebApiAccessor accessor = new NcbWebApiAccessor(session);
        // -1 means no page has succeeded yet, which keeps the loop running until the first reply
        // supplies the real total.
        int totalMatches = -1;
        List<ProgramInfo> result = new ArrayList<ProgramInfo>();
        int start = 0;
        // Page size requested per call; the device may return fewer items, and the offset follows
        // the count the device reports.
        int limit = 1000;
        // One budget covers the whole scan and is never reset between pages. Twelve failures in
        // total across all pages end the scan with null, and pages already read are dropped.
        int retry = 0;

        // Example: with a total of 2500 and full pages, requests go out at start 0, 1000 and 2000.
        // The last returns 500, start becomes 2500 and the loop ends. A first reply reporting a
        // total of 0 and 0 returned ends the loop at once with an empty list, since start 0 is not
        // below 0.
        while((totalMatches < 0) || (start < totalMatches)) {
            try {
                if (!accessor.requestRecordedTitleList(start, limit)) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }

                JSONObject resJson = accessor.getResponseJson();
                if (resJson == null) {
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                }
                try {
                    if (resJson.getInt(errorCodeKey) == 0) {
                        if (totalMatches < 0)
                            totalMatches = resJson.getInt(totalMatchesKey);
                        int numberReturned = resJson.getInt(numberReturnedKey);
                        JSONArray jsonArray = resJson.getJSONArray("item");

                        Logger.logInts(jsonArray.length(), numberReturned);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ProgramInfo info = new RecordedProgram(session.getDeviceKey(), json);
                            result.add(info);
                        }
                        // Advances by the count the device reports, not the array length; a
                        // reported numberReturned of 0 with start below the total repeats the same
                        // request and consumes a retry.
                        start += numberReturned;
                        // continue here re-checks the loop condition without touching the retry
                        // counter.
                        if (numberReturned > 0 || start >= totalMatches)
                            continue;
                    }
                    // A nonzero errorcode or an empty page counts against the retry budget.
                    if (retry > 10)
                        return null;
                    retry++;
                    continue;
                } catch (JSONException ignored) {
                }
            }
            catch (ErrorCodeException e) {
                Logger.logException(e);
            }
            // Reached after a swallowed JSONException or a logged ErrorCodeException. start is
            // only advanced after a page parses fully, so the same offset is requested again.
            if (retry > 10)
                return null;
            retry++;
        }
        return result;
    }
}
