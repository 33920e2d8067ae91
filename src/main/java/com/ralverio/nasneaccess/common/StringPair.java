/*
 * Serializable pair of strings in which the first is optional: the one-argument constructor leaves
 * it null, and hasFirst is true only when it is non-null and non-empty.
 */
package com.ralverio.nasneaccess.common;

import java.io.Serializable;

public class StringPair implements Serializable
{
  private String first = null;
  private String second = null;
  
  public StringPair(String second)
  {
    this.second = second;
  }
  
  public StringPair(String first, String second)
  {
    this.first = first;
    this.second = second;
  }
  
  public boolean hasFirst()
  {
    return (first != null && first.isEmpty() == false);
  }
  
  public String getFirst()
  {
    return first;
  }
  
  public String getSecond()
  {
    return second;
  }
}
