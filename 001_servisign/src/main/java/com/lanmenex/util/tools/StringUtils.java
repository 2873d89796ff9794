package com.lanmenex.util.tools;

public class StringUtils
{
  /**
   * True for null, empty or whitespace only.
   */
  public static boolean isBlank(String text)
  {
    return (text == null) || text.trim().isEmpty();
  }

  public static boolean isNotBlank(String text)
  {
    return !isBlank(text);
  }
}
