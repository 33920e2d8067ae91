/*
 * Turns one recorded-program JSON object from the server into a ProgramInfo that can be played
 * back. The JSON constructor reads each key in its own try block, so a missing or mistyped key
 * leaves only that field at its default. Shared fields go to ProgramInfo setters and the rest to
 * private setters here, which turn integer flags into booleans. getStreamPath builds the playback
 * path from the program ID. getProtocolInfo picks one of two DLNA protocol strings depending on
 * whether recordingFlag is set.
 */
package com.ralverio.nasneaccess.guide;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedProgram extends ProgramInfo {
  // 番組ID
  private String programId;
  // 視聴条件ID
  private int conditionType;
  // 画質
  @SuppressWarnings("unused")
  private int quality;
  @SuppressWarnings("unused")
  private int serviceId;
  @SuppressWarnings("unused")
  private boolean protectFlag;
  @SuppressWarnings("unused")
  private boolean newFlag;
  @SuppressWarnings("unused")
  private int playCount;
  @SuppressWarnings("unused")
  private int creatorId;
  @SuppressWarnings("unused")
  private int storageId;
  @SuppressWarnings("unused")
  private boolean recordingFlag;
  @SuppressWarnings("unused")
  private int copyControl;
  @SuppressWarnings("unused")
  private int copyCount;
  @SuppressWarnings("unused")
  private long resumePosition;
  @SuppressWarnings("unused")
  private long mainSize;
  @SuppressWarnings("unused")
  private long mobileSize;
  @SuppressWarnings("unused")
  private long thumbSize;
  @SuppressWarnings("unused")
  private int bitrateMobile;

  // 録画終了した番組用
  private final String protocolInfo =
      "http-get:*:application/x-dtcp1;CONTENTFORMAT=\"video/vnd.dlna.mpeg-tts\":DLNA.ORG_OP=10;DLNA.ORG_FLAGS=01109000000000000000000000000000;DTCP.COM_FLAGS=C0000000;SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T";
  /**
   * 録画中の番組用
   */
  private final String alternateProtocolInfo =
      "http-get:*:application/x-dtcp1;CONTENTFORMAT=\"video/vnd.dlna.mpeg-tts\":DLNA.ORG_OP=10;DLNA.ORG_FLAGS=05109000000000000000000000000000;DTCP.COM_FLAGS=C0000000;SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T";

  /**
   * コンストラクタ
   * 
   * @param serverId ServerID
   * @param program 番組情報
   */
  public RecordedProgram(String serverId, JSONObject program) {
    // The server ID goes in first and needs no JSON, so it is set even when every key below is
    // absent.
    setServerId(serverId);
    try {
      // Without an id key, programId stays null and getStreamPath prints id=null.
      setProgramId(program.getString("id"));
    } catch (JSONException e) {}
    try {
      setTitle(program.getString("title"));
    } catch (JSONException e) {}
    try {
      setDescription(program.getString("description"));
    } catch (JSONException e) {}
    try {
      setStartDateTime(program.getString("startDateTime"));
    } catch (JSONException e) {}
    try {
      setDuration(program.getLong("duration"));
    } catch (JSONException e) {}
    try {
      // conditionId arrives as a string and setConditionType maps it to a number.
      setConditionType(program.getString("conditionId"));
    } catch (JSONException e) {}
    try {
      setChannelName(program.getString("channelName"));
    } catch (JSONException e) {}
    try {
      setChannelNumber(program.getLong("channelNumber"));
    } catch (JSONException e) {}
    try {
      setBroadcastingType(program.getInt("broadcastingType"));
    } catch (JSONException e) {}
    try {
      setGenres(program.getJSONArray("genre"));
    } catch (JSONException e) {}
    try {
      setAudioComponents(program.getJSONArray("audioInfo"));
    } catch (JSONException e) {}
    try {
      setQuality(program.getInt("quality"));
    } catch (JSONException e) {}
    try {
      setServiceId(program.getInt("serviceId"));
    } catch (JSONException e) {}
    try {
      // The eventId key is kept as the inherited event category.
      setEventCategory(program.getInt("eventId"));
    } catch (JSONException e) {}
    try {
      setProtectFlag(program.getInt("protectFlag"));
    } catch (JSONException e) {}
    try {
      setNewFlag(program.getInt("newFlag"));
    } catch (JSONException e) {}
    try {
      setPlayCount(program.getInt("playCount"));
    } catch (JSONException e) {}
    try {
      setCreatorId(program.getInt("creatorId"));
    } catch (JSONException e) {}
    try {
      setStorageId(program.getInt("storageId"));
    } catch (JSONException e) {}
    try {
      setRecordingFlag(program.getInt("recordingFlag"));
    } catch (JSONException e) {}
    try {
      setCopyControl(program.getInt("copyControl"));
    } catch (JSONException e) {}
    try {
      setCopyCount(program.getInt("copyCount"));
    } catch (JSONException e) {}
    try {
      setParentalRating(program.getInt("parentalRating"));
    } catch (JSONException e) {}
    try {
      setResumePosition(program.getLong("resumePosition"));
    } catch (JSONException e) {}
    try {
      // The outer try skips all three sizes when containerSize is missing. Each inner try skips
      // only its own key, so a containerSize holding just main still sets mainSize.
      final JSONObject containerSize = program.getJSONObject("containerSize");
      try {
        setMainSize(containerSize.getLong("main"));
      } catch (JSONException e) {}
      try {
        setMobileSize(containerSize.getLong("mobile"));
      } catch (JSONException e) {}
      try {
        setThumbSize(containerSize.getLong("thumb"));
      } catch (JSONException e) {}
    } catch (JSONException e) {}
    try {
      setBitrateMobile(program.getInt("bitrateMobile"));
    } catch (JSONException e) {}
  }

  /**
   * コンストラクタ
   * 
   * @param parent 番組情報
   */
  public RecordedProgram(RecordedProgram parent) {
    // Copies the inherited fields through ProgramInfo, then the recording fields assigned below.
    super(parent);
    this.programId = parent.programId;
    this.conditionType = parent.conditionType;
    this.quality = parent.quality;
    this.serviceId = parent.serviceId;
    this.protectFlag = parent.protectFlag;
    this.newFlag = parent.newFlag;
    this.playCount = parent.playCount;
    this.creatorId = parent.creatorId;
    this.storageId = parent.storageId;
    this.recordingFlag = parent.recordingFlag;
    this.copyControl = parent.copyControl;
    this.copyCount = parent.copyCount;
    this.resumePosition = parent.resumePosition;
  }

  private void setResumePosition(long resumePosition) {
    this.resumePosition = resumePosition;
  }

  private void setMainSize(long mainSize) {
    this.mainSize = mainSize;
  }

  private void setMobileSize(long mobileSize) {
    this.mobileSize = mobileSize;
  }

  private void setThumbSize(long thumbSize) {
    this.thumbSize = thumbSize;
  }

  /**
   * Nonzero means true and 0 means false; setNewFlag and setRecordingFlag follow the same rule.
   */
  private void setProtectFlag(int protectFlag) {
    if (protectFlag == 0) {
      this.protectFlag = false;
    } else {
      this.protectFlag = true;
    }
  }

  private void setNewFlag(int newFlag) {
    if (newFlag == 0) {
      this.newFlag = false;
    } else {
      this.newFlag = true;
    }
  }

  private void setPlayCount(int playCount) {
    this.playCount = playCount;
  }

  private void setCreatorId(int creatorId) {
    this.creatorId = creatorId;
  }

  private void setStorageId(int storageId) {
    this.storageId = storageId;
  }

  private void setRecordingFlag(int recordingFlag) {
    if (recordingFlag == 0) {
      this.recordingFlag = false;
    } else {
      this.recordingFlag = true;
    }
  }

  private void setCopyControl(int copyControl) {
    this.copyControl = copyControl;
  }

  private void setCopyCount(int copyCount) {
    this.copyCount = copyCount;
  }

  private void setBitrateMobile(int bitrateMobile) {
    // Only zero versus nonzero is kept: 0 stays 0 and any other value, for example 1500, becomes
    // 1. getBitrateMobile therefore returns 0 or 1.
    if (bitrateMobile == 0) {
      this.bitrateMobile = 0;
    } else {
      this.bitrateMobile = 1;
    }
  }

  /**
   * 番組IDを取得する
   * 
   * @return 番組ID
   */
  public String getProgramId() {
    return this.programId;
  }

  protected void setQuality(int quality) {
    this.quality = quality;
  }

  /**
   * 番組IDを設定する
   * 
   * @param programId 番組ID
   */
  protected void setProgramId(String programId) {
    this.programId = programId;
  }

  public int getServiceId() {
    return this.serviceId;
  }

  /**
   * サービスIdの設定
   * 
   * @param serviceId サービスId
   */
  protected void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  /**
   * 視聴条件IDを設定する
   * 
   * @param value 視聴条件ID
   */
  protected void setConditionType(String value) {
    // compareTo returns 0 only for equal strings, so this is an exact, case-sensitive match. '1'
    // gives 1, 'd' gives 2, 'w1' through 'w7' give 3 through 9, 'w15' gives 10 and 'w16' gives 11.
    // Anything else, such as 'w8' or 'W1', gives 0.
    if (value.compareTo("1") == 0) {
      conditionType = 1;
    } else if (value.compareTo("d") == 0) {
      conditionType = 2;
    } else if (value.compareTo("w1") == 0) {
      conditionType = 3;
    } else if (value.compareTo("w2") == 0) {
      conditionType = 4;
    } else if (value.compareTo("w3") == 0) {
      conditionType = 5;
    } else if (value.compareTo("w4") == 0) {
      conditionType = 6;
    } else if (value.compareTo("w5") == 0) {
      conditionType = 7;
    } else if (value.compareTo("w6") == 0) {
      conditionType = 8;
    } else if (value.compareTo("w7") == 0) {
      conditionType = 9;
    } else if (value.compareTo("w15") == 0) {
      conditionType = 10;
    } else if (value.compareTo("w16") == 0) {
      conditionType = 11;
    } else {
      conditionType = 0;
    }
  }

  /**
   * プロテクト設定の有無
   * 
   * @return 設定あり：true、設定なし：false
   */
  public boolean isProtectFlag() {
    return protectFlag;
  }

  /**
   * 新着情報の有無
   * 
   * @return 新着あり：true、なし：false
   */
  public boolean isNewFlag() {
    return newFlag;
  }

  /**
   * 録画中フラグ
   * 
   * @return 録画中：true、録画終了：false
   */
  public boolean isRecordingFlag() {
    return recordingFlag;
  }

  /**
   * 再生済み位置を取得する
   * 
   * @return 再生済み位置
   */
  public long getResumePosition() {
    return this.resumePosition;
  }

  /**
   * メインコンテンツのサイズ
   * 
   * @return サイズ
   */
  public long getMainSize() {
    return this.mainSize;
  }

  /**
   * モバイルコンテンツのサイズ
   * 
   * @return サイズ
   */
  public long getMobileSize() {
    return this.mobileSize;
  }

  /**
   * サムネイルコンテンツのサイズ
   * 
   * @return サイズ
   */
  public long getThumbSize() {
    return this.thumbSize;
  }

  /**
   * モバイルコンテンツのビットレートを取得する
   * 
   * @return モバイルコンテンツのビットレート
   */
  public int getBitrateMobile() {
    return this.bitrateMobile;
  }

  @Override
  public String getProtocolInfo() {
    // recordingFlag is read at call time, so the string returned follows the last parsed or copied
    // flag.
    return (isRecordingFlag() ? alternateProtocolInfo : protocolInfo);
  }

  @Override
  public String getStreamPath() {
    // %s inserts programId as it stands, without URL encoding.
    return String.format("/web/video/pvr?id=%s&quality=mobile", programId);
  }
}
