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
  
  /**
   * Adds one query condition for kind and at most one for secondKind; field numbers are passed
   * straight to ContentQuery.
   */
  public void applyTo(ContentQuery query)
  {
    switch (kind)
    {
      case 1:
        query.addInCondition(17, new String[] { this.value }, false);
        break;
      case 2:
        query.addInCondition(15, new String[] { this.value }, false);
        break;
      case 3:
        query.addInCondition(13, new String[] { this.value }, false);
        break;
      case 4:
        query.addInCondition(1, new String[] { this.value }, false);
        break;
      case 5:
        // Throws NumberFormatException when value is not a decimal long, e.g. "abc".
        query.addNumberCondition(12, 0, Long.parseLong(value));
        break;
      case 6:
        query.addInCondition(5, new String[] { this.value }, false);
        break;
      case 7:
        query.addInCondition(26, new String[] { this.value }, false);
        break;
      default:
        Logger.logEmpty();
        break;
    }
    switch (secondKind)
    {
      case 2:
        query.addInCondition(15, new String[] { this.secondValue }, false);
        break;
      case 3:
        query.addInCondition(13, new String[] { this.secondValue }, false);
        break;
      case 4:
        // Unlike the first switch, kind 4 here adds a string condition rather than an in
        // condition.
        query.addStringCondition(1, this.secondValue, false);
        break;
      case 5:
        query.addNumberCondition(12, 0, Long.parseLong(secondValue));
        break;
      // 100 means no second condition; any other unlisted secondKind, including 0, is logged as
      // unexpected.
      case 100:
        break;
      default:
        Logger.logEmpty();
        break;
    }
  }
}
