/*
 * Holds up to two serializable filters, each a kind code paired with a string value, and adds them
 * to a ContentQuery in applyTo. The first kind selects one of seven columns and the second one of
 * four, and both conditions go into the same query.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.content.ContentQuery;

import java.io.Serializable;

public class SearchCriterion implements Serializable
{
  private int kind = 0;
  private String value = null;
  private int secondKind = 0;
  private String secondValue = null;
  
  public SearchCriterion(int kind, String value, int secondKind, String secondValue)
  {
    this.kind = kind;
    this.value = value;
    
    this.secondKind = secondKind;
    this.secondValue = secondValue;
  }
  
  public int getKind()
  {
    return kind;
  }
  
  public void applyTo(ContentQuery query)
  {
    // Most kinds add a one-value IN condition. Kind 5 instead parses value as a long for an
    // equality test, so a non-numeric value throws NumberFormatException. Unknown kinds only log.
    switch (kind)
    {
      case 1:
        query.addInCondition(ContentQuery.COLUMN_ALBUM, new String[] { this.value }, false);
        break;
      case 2:
        query.addInCondition(ContentQuery.COLUMN_ARTIST, new String[] { this.value }, false);
        break;
      case 3:
        query.addInCondition(ContentQuery.COLUMN_GENRE, new String[] { this.value }, false);
        break;
      case 4:
        query.addInCondition(ContentQuery.COLUMN_TP_DEVICE_ID, new String[] { this.value }, false);
        break;
      case 5:
        query.addNumberCondition(ContentQuery.COLUMN_RELEASED_TIME, ContentQuery.OPT_EQUAL, Long.parseLong(value));
        break;
      case 6:
        query.addInCondition(ContentQuery.COLUMN_EXTENSION, new String[] { this.value }, false);
        break;
      case 7:
        query.addInCondition(ContentQuery.COLUMN_PARENT_DIR_NAME, new String[] { this.value }, false);
        break;
      default:
        Logger.logEmpty();
        break;
    }
    // For example, kind 2 with "X" and secondKind 5 with "2001" add artist IN ("X") and released
    // time equal to 2001. Here kind 4 uses a string condition rather than an IN list, and 100 adds
    // nothing without logging.
    switch (secondKind)
    {
      case 2:
        query.addInCondition(ContentQuery.COLUMN_ARTIST, new String[] { this.secondValue }, false);
        break;
      case 3:
        query.addInCondition(ContentQuery.COLUMN_GENRE, new String[] { this.secondValue }, false);
        break;
      case 4:
        query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, this.secondValue, false);
        break;
      case 5:
        query.addNumberCondition(ContentQuery.COLUMN_RELEASED_TIME, ContentQuery.OPT_EQUAL, Long.parseLong(secondValue));
        break;
      case 100:
        break;
      default:
        Logger.logEmpty();
        break;
    }
  }
}
