/*
 * Holds the methods the adapter tests call, and packs its own class file into a jar for them.
 */
package com.lanmenex.servisign.adapter;

/**
 * The class that the tests pack into a component jar.
 */
public class SampleComponent
{
  public String add(int a, long b, boolean negate)
  {
    // The sum is computed as a long, since int a is widened to match b.
    return String.valueOf(negate ? -(a + b) : a + b);
  }

  public String[] pair(String a, String b)
  {
    return new String[] { a, b };
  }

  public int[] counts()
  {
    return new int[] { 1, 2 };
  }

  public String boxed(Integer a)
  {
    return "boxed " + a;
  }

  public void nothing()
  {
  }

  public String none()
  {
    return null;
  }

  public String slow() throws InterruptedException
  {
    // Nine seconds is enough for a 1-second limit to expire, and for the call to still be running
    // when the next timed call arrives.
    Thread.sleep(9000L);
    return "done";
  }

  public int VerifyURL(String url, int size)
  {
    // Answers 7 for any URL containing "refused" and 0 otherwise; the size argument is not read.
    return url.contains("refused") ? 7 : 0;
  }

  /**
   * Writes a jar holding this class to the given file and returns the file.
   */
  public static java.io.File writeJar(java.io.File jar) throws java.io.IOException
  {
    jar.getParentFile().mkdirs();
    String entry = SampleComponent.class.getName().replace('.', '/') + ".class";
    try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar));
         java.io.InputStream in = SampleComponent.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new java.util.jar.JarEntry(entry));
      in.transferTo(out);
    }
    return jar;
  }
}
