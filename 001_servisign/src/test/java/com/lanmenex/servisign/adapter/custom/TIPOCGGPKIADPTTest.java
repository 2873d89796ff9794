/*
 * Checks that TIPOCGGPKIADPT hands out one shared adapter, which answers 61902 while its component
 * jar is absent and runs SampleComponent once the jar is written.
 */
package com.lanmenex.servisign.adapter.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanmenex.servisign.adapter.BaseAdapter;
import com.lanmenex.servisign.adapter.SampleComponent;

import java.io.File;

import org.junit.jupiter.api.Test;

class TIPOCGGPKIADPTTest
{
  @Test
  void oneAdapterWithEveryMethodWhiteListed() throws Exception
  {
    BaseAdapter adapter = TIPOCGGPKIADPT.getAdapter();
    assertSame(adapter, TIPOCGGPKIADPT.getAdapter());
    File jar = new File(adapter.getComponentName());
    // Deletes the jar first, so the 61902 case holds no matter what earlier tests left behind.
    jar.delete();
    assertEquals(61902, adapter.callMethod("https://host/page", SampleComponent.class.getName(), "nothing", new Object[0], 0));
    SampleComponent.writeJar(jar);
    try {
      // setAllWhite is never called here, so this result relies on the adapter's own white list
      // admitting add. The values 1 + 2 with no negation give "3".
      assertEquals("3", adapter.callMethod("https://host/page", SampleComponent.class.getName(), "add", new Object[] { "1", "2", "false" }, 0));
    } finally {
      jar.delete();
    }
  }
}
