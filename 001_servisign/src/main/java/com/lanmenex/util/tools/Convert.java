/*
 * Parses argument text into each primitive type after trimming surrounding whitespace, so " 2"
 * gives 2. Null text throws NullPointerException.
 */
package com.lanmenex.util.tools;

/**
 * Parses an argument's text into a primitive value, e.g. "42" gives 42.
 */
public class Convert
{
  public static boolean toBoolean(String text)
  {
    // Any text other than "true" in some letter case gives false rather than an error.
    return Boolean.parseBoolean(text.trim());
  }

  public static byte toByte(String text)
  {
    // Out-of-range text throws, e.g. "200", since a byte holds -128 to 127.
    return Byte.parseByte(text.trim());
  }

  public static short toShort(String text)
  {
    return Short.parseShort(text.trim());
  }

  public static int toInt(String text)
  {
    return Integer.parseInt(text.trim());
  }

  public static long toLong(String text)
  {
    return Long.parseLong(text.trim());
  }

  public static float toFloat(String text)
  {
    return Float.parseFloat(text.trim());
  }

  public static double toDouble(String text)
  {
    return Double.parseDouble(text.trim());
  }
}
