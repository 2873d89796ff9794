/*
 * Checks that TIPOCGJPKIADPT is a single shared adapter whose component path is the relative
 * "TIPO/changing-jpki.jar".
 */
package com.lanmenex.servisign.adapter.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanmenex.servisign.adapter.BaseAdapter;

import org.junit.jupiter.api.Test;

class TIPOCGJPKIADPTTest
{
  @Test
  void oneAdapterWhoseMissingJarAnswers61902()
  {
    BaseAdapter adapter = TIPOCGJPKIADPT.getAdapter();
    assertSame(adapter, TIPOCGJPKIADPT.getAdapter());
    assertEquals("TIPO/changing-jpki.jar", adapter.getComponentName());
    // Nothing creates that jar, so any class and method gets 61902.
    assertEquals(61902, adapter.callMethod("https://host/page", "any.Class", "any", new Object[0], 0));
  }
}
