/*
 * Turns one recording-reservation JSON object from the server into a ProgramInfo. The constructor
 * reads each key in its own try block and passes it either to a ProgramInfo setter or to a private
 * setter here. A missing or mistyped key therefore only leaves that field at its default. Unlike
 * the other ProgramInfo subclasses it has no stream: getProtocolInfo and getStreamPath both return
 * null.
 */
package com.ralverio.nasneaccess.guide;

import com.ralverio.nasneaccess.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservedProgram extends ProgramInfo {
  @SuppressWarnings("unused")
  private String priority;
  @SuppressWarnings("unused")
  private int quality;
  @SuppressWarnings("unused")
  private int serviceId;
  // 番組ID
  private String programId;
  // 1 1回のみ録画
  // d 指定曜日に毎日録画
  // w1 指定曜日の月曜日録画
  // w2 指定曜日の火曜日録画
  // w3 指定曜日の水曜日録画
  // w4 指定曜日の木曜日録画
  // w5 指定曜日の金曜日録画
  // w6 指定曜日の土曜日録画
  // w7 指定曜日の日曜日録画
  // w15 指定曜日の平日録画
  // w16 指定曜日の土日録画
  private int conditionType;
  @SuppressWarnings("unused")
  private int componentType;
  @SuppressWarnings("unused")
  private int storageId;
  @SuppressWarnings("unused")
  private boolean recordingFlag;
  @SuppressWarnings("unused")
  private int conflictId;
  @SuppressWarnings("unused")
  private int creatorId;
  @SuppressWarnings("unused")
  private int mediaRemainAlertId;

  /**
   * コンストラクタ
   * 
   * @param serverId サーバーID
   * @param program 予約情報
   */
  public ReservedProgram(String serverId, JSONObject program) {
    // Set before any JSON is read, so the server ID is kept even for an empty object.
    setServerId(serverId);
    try {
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
      // setConditionType below maps this to a number, using the codes listed above the
      // conditionType field.
      setConditionType(program.getString("conditionId"));
    } catch (JSONException e) {}
    try {
      setQuality(program.getInt("quality"));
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
      setServiceId(program.getInt("serviceId"));
    } catch (JSONException e) {}
    try {
      setEventCategory(program.getInt("eventId"));
    } catch (JSONException e) {}
    try {
      setGenres((program.getJSONArray("genre")));
    } catch (JSONException e) {}
    try {
      setAudioComponents(program.getJSONArray("audioInfo"));
    } catch (JSONException e) {}
    try {
      // The captionInfo key, read as an int, sets the inherited hidden flag; any nonzero value
      // means true.
      setHiddenFlag(program.getInt("captionInfo"));
    } catch (JSONException e) {}
    try {
      setComponentType(program.getInt("componentType"));
    } catch (JSONException e) {}
    try {
      setConflictId(program.getInt("conflictId"));
    } catch (JSONException e) {}
    try {
      setMediaRemainAlertId(program.getInt("mediaRemainAlertId"));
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
      // priority is stored as a string, without conversion.
      setPriority(program.getString("priority"));
    } catch (JSONException e) {}
  }

  private void setCreatorId(int creatorId) {
    this.creatorId = creatorId;
  }

  private void setStorageId(int storageId) {
    this.storageId = storageId;
  }

  private void setRecordingFlag(int recordingFlag) {
    // Nonzero means true and 0 means false.
    if (recordingFlag == 0) {
      this.recordingFlag = false;
    } else {
      this.recordingFlag = true;
    }
  }

  private void setComponentType(int componentType) {
    this.componentType = componentType;
  }

  private void setConflictId(int conflictId) {
    this.conflictId = conflictId;
  }

  private void setMediaRemainAlertId(int mediaRemainAlertId) {
    this.mediaRemainAlertId = mediaRemainAlertId;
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

  protected void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  /**
   * 視聴条件IDを設定する
   * 
   * @param value 視聴条件ID
   */
  protected void setConditionType(String value) {
    // An exact, case-sensitive match using the same table as RecordedProgram. For example, 'w15'
    // gives 10, while an unknown code such as 'w8' gives 0.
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

  protected void setPriority(String priority) {
    this.priority = priority;
  }

  @Override
  public String getProtocolInfo() {
    // Returns null after calling Logger.logVoid, so any caller that uses the result must handle
    // null for a reservation.
    Logger.logVoid();
    // 未サポート
    return null;
  }

  @Override
  public String getStreamPath() {
    // Also returns null after Logger.logVoid; a reservation has no stream path to request.
    Logger.logVoid();
    // 未サポート
    return null;
  }
}
