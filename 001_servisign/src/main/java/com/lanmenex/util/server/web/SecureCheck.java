package com.lanmenex.util.server.web;

/**
 * Makes a caller's text safe to log on one line.
 */
public class SecureCheck
{
  /**
   * Takes carriage returns and line feeds out, so that a value cannot forge a log line. null stays
   * null.
   */
  public String getString(String text)
  {
    if (text == null) {
      return null;
    }
    return text.replace("\r", "").replace("\n", "");
  }
}
