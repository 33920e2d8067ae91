/*
 * Builds a live channel-service entry from one JSON object sent by the server, and exposes it as a
 * ProgramInfo that can be streamed. The JSON constructor reads each key in its own try block and
 * hands the value to a setter, either on ProgramInfo or in this class. The copy constructor
 * duplicates another instance through ProgramInfo's copy constructor. getStreamPath builds the
 * channel URL path from the network, transport stream and service IDs. getProtocolInfo returns one
 * fixed DLNA protocol string.
 */
package com.ralverio.nasneaccess.guide;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelService extends ProgramInfo {
  @SuppressWarnings("unused")
  private int networkId;
  @SuppressWarnings("unused")
  private int transportStreamId;
  @SuppressWarnings("unused")
  private int serviceId;
  @SuppressWarnings("unused")
  private int serviceType;
  @SuppressWarnings("unused")
  private boolean temporaryServiceFlag;
  @SuppressWarnings("unused")
  private boolean contract;
  @SuppressWarnings("unused")
  private int freeCaMode;
  @SuppressWarnings("unused")
  private int branchNumber;
  @SuppressWarnings("unused")
  private String serviceProviderName;
  @SuppressWarnings("unused")
  private String serviceName;
  @SuppressWarnings("unused")
  private boolean eventValidityFlag;
  @SuppressWarnings("unused")
  private String frequencyChannelNo;
  @SuppressWarnings("unused")
  private boolean remoteInhibitFlag;

  /**
   * A constant protocol string that getProtocolInfo returns unchanged; it does not depend on any
   * parsed field.
   */
  private final String protocolInfo =
      "http-get:*:application/x-dtcp1;CONTENTFORMAT=\"video/vnd.dlna.mpeg-tts\":DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01100000000000000000000000000000;SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T";

  /**
   * コンストラクタ
   * 
   * @param serverId サーバーID
   * @param program チャンネルサービス情報
   */
  public ChannelService(String serverId, JSONObject program) {
    // The server ID is set before any JSON is read, so it is present even when every key below is
    // missing. Each later key sits in its own try block. A missing or wrongly typed key throws
    // JSONException, which is swallowed, so only that field keeps its default (0, false or null)
    // and parsing goes on.
    setServerId(serverId);
    try {
      setBroadcastingType(program.getInt("broadcastingType"));
    } catch (JSONException e) {}
    try {
      setNetworkId(program.getInt("networkId"));
    } catch (JSONException e) {}
    try {
      setTransportStreamId(program.getInt("transportStreamId"));
    } catch (JSONException e) {}
    try {
      setServiceId(program.getInt("serviceId"));
    } catch (JSONException e) {}
    try {
      setServiceType(program.getInt("serviceType"));
    } catch (JSONException e) {}
    try {
      // The key is read exactly as spelled here. setTemporaryServiceFlag turns the int into a
      // boolean, with any nonzero value meaning true.
      setTemporaryServiceFlag(program.getInt("tmporaryServiceFlag"));
    } catch (JSONException e) {}
    try {
      setContract(program.getInt("contract"));
    } catch (JSONException e) {}
    try {
      setFreeCaMode(program.getInt("freeCAMode"));
    } catch (JSONException e) {}
    try {
      setChannelNumber(program.getLong("channelNumber"));
    } catch (JSONException e) {}
    try {
      setBranchNumber(program.getInt("branchNumber"));
    } catch (JSONException e) {}
    try {
      setServiceProviderName(program.getString("serviceProviderName"));
    } catch (JSONException e) {}
    try {
      // One lookup fills both serviceName and the inherited channelName; if the key is missing,
      // neither is set.
      final String serviceName = program.getString("serviceName");
      setServiceName(serviceName);
      setChannelName(serviceName);
    } catch (JSONException e) {}
    try {
      setFrequencyChannelNo(program.getString("freqChannelNo"));
    } catch (JSONException e) {}
    try {
      setEventValidityFlag(program.getInt("eventValidityFlag"));
    } catch (JSONException e) {}
    try {
      // The eventId key is stored through setEventCategory, so getEventCategory returns this
      // value.
      setEventCategory(program.getInt("eventId"));
    } catch (JSONException e) {}
    try {
      setTitle(program.getString("title"));
    } catch (JSONException e) {}
    try {
      setDescription(program.getString("description"));
    } catch (JSONException e) {}
    try {
      setRemoteInhibitFlag(program.getInt("remoteInhibitFlag"));
    } catch (JSONException e) {}
    try {
      setDuration(program.getLong("duration"));
    } catch (JSONException e) {}
    try {
      setStartDateTime(program.getString("startDateTime"));
    } catch (JSONException e) {}
    try {
      // Genres are appended one element at a time. If an element lacks an integer id or type, the
      // elements before it stay in the list and the rest are skipped.
      setGenres((program.getJSONArray("genre")));
    } catch (JSONException e) {}
    try {
      setAudioComponents(program.getJSONArray("audioInfo"));
    } catch (JSONException e) {}
    try {
      setParentalRating(program.getInt("parentalRating"));
    } catch (JSONException e) {}
    try {
      setEitFreeCaMode(program.getInt("EITFreeCAMode"));
    } catch (JSONException e) {}
  }

  /**
   * コンストラクタ
   * 
   * @param parent チャンネルサービス情報
   */
  public ChannelService(ChannelService parent) {
    // Copies the inherited fields through ProgramInfo first, then the service fields assigned
    // below.
    super(parent);
    this.networkId = parent.networkId;
    this.transportStreamId = parent.transportStreamId;
    this.serviceId = parent.serviceId;
    this.serviceType = parent.serviceType;
    this.temporaryServiceFlag = parent.temporaryServiceFlag;
    this.contract = parent.contract;
    this.freeCaMode = parent.freeCaMode;
    this.branchNumber = parent.branchNumber;
    this.serviceProviderName = parent.serviceProviderName;
    this.serviceName = parent.serviceName;
    this.remoteInhibitFlag = parent.remoteInhibitFlag;
  }

  /**
   * ネットワークIDを取得する
   * 
   * @return ネットワークID
   */
  public int getNetworkId() {
    return networkId;
  }

  protected void setNetworkId(int networkId) {
    this.networkId = networkId;
  }

  protected void setServiceProviderName(String serviceProviderName) {
    this.serviceProviderName = serviceProviderName;
  }

  /**
   * トランスポートIDを取得する
   * 
   * @return トランスポートID
   */
  public int getTransportStreamId() {
    return transportStreamId;
  }

  protected void setTransportStreamId(int transportStreamId) {
    this.transportStreamId = transportStreamId;
  }

  protected void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * チャンネルのIDを取得する
   * 
   * @return チャンネルのID
   */
  public int getServiceId() {
    return this.serviceId;
  }

  /**
   * サービスタイプを取得する
   * 
   * @return サービスタイプ
   */
  public int getServiceType() {
    return serviceType;
  }

  public boolean isTemporaryServiceFlag() {
    return temporaryServiceFlag;
  }

  /**
   * 契約フラグ
   * 
   * @return 契約フラグ
   */
  public boolean isContract() {
    return contract;
  }

  /**
   * サービスプロバイダ名を取得する
   * 
   * @return サービスプロバイダ
   */
  public String getServiceProviderName() {
    return serviceProviderName;
  }

  public boolean isEventValidityFlag() {
    return eventValidityFlag;
  }

  protected void setFrequencyChannelNo(String frequencyChannelNo) {
    this.frequencyChannelNo = frequencyChannelNo;
  }

  /**
   * リモート制限フラグ
   * 
   * @return リモート制限フラグ
   */
  public boolean isRemoteInhibitFlag() {
    return remoteInhibitFlag;
  }

  protected void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  @Override
  public String getProtocolInfo() {
    return protocolInfo;
  }

  protected void setServiceType(int serviceType) {
    this.serviceType = serviceType;
  }

  @Override
  public String getStreamPath() {
    // %x prints each ID as lowercase hexadecimal without a prefix. For example, networkId 4,
    // transportStreamId 16 and serviceId 1024 give nid=4&tsid=10&svid=400. An ID that was never
    // parsed stays 0 and prints as 0. The quality and nullpacket parameters are fixed.
    return String.format("/web/video/ch?nid=%x&tsid=%x&svid=%x&quality=mobile&nullpacket=0",
                         networkId, transportStreamId, serviceId);
  }

  protected void setTemporaryServiceFlag(int temporaryServiceFlag) {
    // Only 0 maps to false; any other value, including a negative one, maps to true. setContract,
    // setEventValidityFlag and setRemoteInhibitFlag follow the same rule.
    if (temporaryServiceFlag == 0) {
      this.temporaryServiceFlag = false;
    } else {
      this.temporaryServiceFlag = true;
    }
  }

  protected void setContract(int contract) {
    if (contract == 0) {
      this.contract = false;
    } else {
      this.contract = true;
    }
  }

  protected void setFreeCaMode(int freeCaMode) {
    this.freeCaMode = freeCaMode;
  }

  protected void setBranchNumber(int branchNumber) {
    this.branchNumber = branchNumber;
  }

  protected void setEventValidityFlag(int eventValidityFlag) {
    if (eventValidityFlag == 0) {
      this.eventValidityFlag = false;
    } else {
      this.eventValidityFlag = true;
    }
  }

  protected void setRemoteInhibitFlag(int remoteInhibitFlag) {
    if (remoteInhibitFlag == 0) {
      this.remoteInhibitFlag = false;
    } else {
      this.remoteInhibitFlag = true;
    }
  }
}
