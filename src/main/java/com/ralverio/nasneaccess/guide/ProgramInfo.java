/*
 * Holds the program fields shared by channel services, recorded programs and reservations, plus
 * the JSON helpers that subclasses call while parsing. Subclasses fill it through protected
 * setters, some of which parse JSON arrays or a date string, and they must supply getStreamPath
 * and getProtocolInfo. The copy constructor lets a subclass duplicate another instance. Genres and
 * audio components are kept in lists and read back by index, next to their counts. The inner Genre
 * and AudioComponent classes are plain value holders tied to their enclosing instance.
 */
package com.ralverio.nasneaccess.guide;

import com.ralverio.nasneaccess.common.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProgramInfo {
  // サーバーID
  private String serverId = null;
  private String title = null;
  private String description = null;
  private String note;
  private long startTime;
  private long duration;
  private String channelName = null;
  private long channelNumber;
  private int broadcastingType;
  /**
   * Starts empty and is only ever appended to by setGenres, so a program without a genre key
   * reports a count of 0 rather than null.
   */
  private List<Genre> genres = new ArrayList<Genre>();
  private List<AudioComponent> audioComponents = new ArrayList<AudioComponent>();
  // ReservedProgram予約済み番組で有効
  @SuppressWarnings("unused")
  private boolean hiddenFlag;
  private int parentalRating;
  private int eitFreeCaMode;
  private int eventCategory;

  public ProgramInfo() { }

  /**
   * コンストラクタ
   * 
   * @param parent 番組情報
   */
  public ProgramInfo(ProgramInfo parent) {
    this.serverId = parent.serverId;
    this.title = parent.title;
    this.description = parent.description;
    this.note = parent.note;
    this.startTime = parent.startTime;
    this.duration = parent.duration;
    this.channelName = parent.channelName;
    this.channelNumber = parent.channelNumber;
    this.broadcastingType = parent.broadcastingType;
    // New ArrayLists are built, so adding to one instance's list does not change the other's. The
    // Genre and AudioComponent objects inside are still shared between the two instances.
    this.genres = new ArrayList<Genre>(parent.genres);
    this.audioComponents = new ArrayList<AudioComponent>(parent.audioComponents);
    this.hiddenFlag = parent.hiddenFlag;
    this.parentalRating = parent.parentalRating;
    this.eitFreeCaMode = parent.eitFreeCaMode;
    this.eventCategory = parent.eventCategory;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  /**
   * Appends to the existing list instead of replacing it, so calling it twice keeps both sets. It
   * stops at the first element without an integer id or type and throws JSONException; elements
   * added before that point remain.
   */
  protected void setGenres(JSONArray genres) throws JSONException {
    for (int i = 0; i < genres.length(); i++) {
      final JSONObject genre = genres.getJSONObject(i);
      this.genres.add(new Genre(genre.getInt("id"), genre.getInt("type")));
    }
  }

  protected void setChannelNumber(long channelNumber) {
    this.channelNumber = channelNumber;
  }

  /**
   * Follows the same append-and-stop rule as setGenres, reading componentTag and componentType
   * from each element.
   */
  protected void setAudioComponents(JSONArray audioComponents) throws JSONException {
    for (int i = 0; i < audioComponents.length(); i++) {
      final JSONObject audioComponent = audioComponents.getJSONObject(i);
      this.audioComponents.add(new AudioComponent(audioComponent.getInt("componentTag"), audioComponent.getInt("componentType")));
    }
  }

  /**
   * ジャンル情報を取得する
   * 
   * @param i インデックス
   * @return ジャンル情報
   */
  public Genre getGenre(int i) {
    // Returns null for an index at or past the end, for example index 2 when there are two genres.
    // A negative index still reaches ArrayList.get, which throws IndexOutOfBoundsException.
    return (genres.size() <= i ? null : genres.get(i));
  }

  /**
   * 番組情報を追加する
   * 
   * @param note 番組情報
   */
  public void setNote(String note) {
    this.note = note;
  }

  /**
   * 音声情報を取得する
   * 
   * @param i インデックス
   * @return 音声情報
   */
  public AudioComponent getAudioComponent(int i) {
    return (audioComponents.size() <= i ? null : audioComponents.get(i));
  }

  protected void setServerId(String serverId) {
    this.serverId = serverId;
  }

  protected void setBroadcastingType(int broadcastingType) {
    this.broadcastingType = broadcastingType;
  }

  protected void setTitle(String title) {
    this.title = title;
  }

  /**
   * Any nonzero value means true. ReservedProgram feeds this setter its captionInfo key.
   */
  protected void setHiddenFlag(int hiddenFlag) {
    if (hiddenFlag == 0) {
      this.hiddenFlag = false;
    } else {
      this.hiddenFlag = true;
    }
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  protected void setParentalRating(int parentalRating) {
    this.parentalRating = parentalRating;
  }

  protected void setStartDateTime(String startDateTime) {
    // -1 marks a start time that could not be parsed; it is the value kept when parsing fails.
    long startTime = -1;
    // Every T is replaced by a space so that date-T-time text matches the pattern below. The
    // pattern's Z field expects a numeric zone offset such as +0900. A ParseException is logged
    // rather than thrown.
    startDateTime = startDateTime.replaceAll("T", " ");
    // A new SimpleDateFormat is built on every call, so no formatter state is shared between calls
    // or threads.
    final SimpleDateFormat d8n = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
    try {
      // getTime gives milliseconds since the epoch, which is the unit getStartTime reports.
      startTime = d8n.parse(startDateTime).getTime();
    } catch (ParseException e) {
      Logger.logException(e);
    }
    this.startTime = startTime;
  }

  protected void setEitFreeCaMode(int eitFreeCaMode) {
    this.eitFreeCaMode = eitFreeCaMode;
  }

  protected void setChannelName(String channelName) {
    this.channelName = channelName;
  }

  protected void setEventCategory(int eventCategory) {
    this.eventCategory = eventCategory;
  }

  public abstract String getStreamPath();

  /**
   * ServerIDの取得
   * 
   * @return ServerID
   */
  public String getServerId() {
    return this.serverId;
  }

  /**
   * タイトルの取得
   * 
   * @return タイトル
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * 番組説明の取得
   * 
   * @return 番組説明
   */
  public String getDescription() {
    return description;
  }

  /**
   * 追加された番組情報の取得
   * 
   * @return 番組情報
   */
  public String getNote() {
    return note;
  }

  /**
   * 開始日時を取得する（単位：ミリ秒）
   * 
   * @return 開始日時
   */
  public long getStartTime() {
    return this.startTime;
  }

  /**
   * 番組時間を取得する
   * 
   * @return 番組時間
   */
  public long getDuration() {
    return this.duration;
  }

  /**
   * チャンネル名を取得する
   * 
   * @return チャンネル名
   */
  public String getChannelName() {
    return channelName;
  }

  /**
   * チャンネル番号を取得する
   * 
   * @return チャンネル番号
   */
  public long getChannelNumber() {
    return channelNumber;
  }

  /**
   * 放送タイプを取得する
   * 
   * @return 放送タイプ
   */
  public int getBroadcastingType() {
    return broadcastingType;
  }

  /**
   * ジャンル数の取得
   * 
   * @return ジャンル数
   */
  public int getGenreCount() {
    return this.genres.size();
  }

  /**
   * 音声数の取得
   * 
   * @return 音声数
   */
  public int getAudioComponentCount() {
    return this.audioComponents.size();
  }

  /**
   * 年齢制限を取得する
   * 
   * @return 年齢制限
   */
  public int getParentalRating() {
    return parentalRating;
  }

  /**
   * EIT の FreeCAMode を取得する
   * 
   * @return FreeCAMode
   */
  public int getEitFreeCaMode() {
    return eitFreeCaMode;
  }

  /**
   * 番組イベントの種類
   * 
   * @return 番組イベントの種類
   */
  public int getEventCategory() {
    return eventCategory;
  }

  public abstract String getProtocolInfo();

  /**
   * An inner, non-static class, so each instance keeps a reference to its ProgramInfo. Its
   * constructor is private, so only code in ProgramInfo can create one, as setAudioComponents
   * does. Only the component type has a getter.
   */
  public class AudioComponent {
    private int componentTag;
    private int componentType;

    private AudioComponent(int componentTag, int componentType) {
      setComponentTag(componentTag);
      setComponentType(componentType);
    }

    /**
     * 音声数タグ
     * 
     * @param componentTag 音声数タグ
     */
    private void setComponentTag(int componentTag) {
      this.componentTag = componentTag;
    }

    /**
     * 音声数種別
     * 
     * @param componentType 音声数種別
     */
    private void setComponentType(int componentType) {
      this.componentType = componentType;
    }

    /**
     * @return componentType
     */
    public int getComponentType() {
      return componentType;
    }
  }

  /**
   * Also an inner class, so code outside ProgramInfo needs an enclosing instance to call its
   * public constructor.
   */
  public class Genre {
    private int genreId;
    private int genreType;

    public Genre(int genreId, int genreType) {
      setGenreId(genreId);
      setGenreType(genreType);
    }

    private void setGenreId(int genreId) {
      this.genreId = genreId;
    }

    private void setGenreType(int genreType) {
      this.genreType = genreType;
    }

    public int getGenreId() {
      return this.genreId;
    }

    public int getGenreType() {
      return this.genreType;
    }
  }
}
