/*
 * Exercises BaseAdapter through a subclass pointed at a jar that holds SampleComponent. The tests
 * cover argument conversion and result text, the numeric error codes, timed calls that answer a
 * heartbeat, and the host-list and component URL checks. Each test gets a fresh jar in a temporary
 * folder, with every method white-listed until a test changes that.
 */
package com.lanmenex.servisign.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseAdapterTest
{
  static final String SAMPLE = SampleComponent.class.getName();
  static final String PAGE = "https://api.example.com/page";

  static class TestAdapter extends BaseAdapter
  {
    TestAdapter(File jar)
    {
      super(jar.getPath());
    }
  }

  @TempDir
  Path dir;
  TestAdapter adapter;

  @BeforeEach
  void setUp() throws Exception
  {
    adapter = new TestAdapter(SampleComponent.writeJar(dir.resolve("component.jar").toFile()));
    // Lets any method be called, so the first tests need no per-method white list.
    adapter.setAllWhite(true);
  }

  Object call(String method, Object... params)
  {
    // A time limit of 0 makes the call untimed, so the result comes back at once.
    return adapter.callMethod(PAGE, SAMPLE, method, params, 0);
  }

  @Test
  void untimedCallConvertsArgumentsAndResults()
  {
    // The strings become int 3, long 4 and boolean true, so the sum 7 is negated to "-7".
    assertEquals("-7", call("add", "3", "4", "true"));
    // Array results are joined with ";" after each element, so {a, b} gives "a;b;".
    assertEquals("a;b;", call("pair", "a", "b"));
    assertEquals("1;2;", call("counts"));
    assertEquals("boxed 5", call("boxed", Integer.valueOf(5)));
    // A void method answers "void", while a null return answers "null".
    assertEquals("void", call("nothing"));
    assertEquals("null", call("none"));
  }

  @Test
  void errorCodes()
  {
    // The expected codes are 61104 for an unknown class and 61103 for a wrong argument count or a
    // missing method. A method left off the white list gives 61102, and an adapter whose jar file
    // does not exist gives 61902.
    assertEquals(61104, adapter.callMethod(PAGE, "no.Such", "nothing", new Object[0], 0));
    assertEquals(61103, call("add", "1"));
    assertEquals(61103, call("missing"));
    adapter.setAllWhite(false);
    adapter.setWhite(SAMPLE, new String[] { "none" });
    assertEquals("null", call("none"));
    assertEquals(61102, call("nothing"));
    assertEquals(61902, new TestAdapter(dir.resolve("absent.jar").toFile()).callMethod(PAGE, SAMPLE, "none", new Object[0], 0));
  }

  @Test
  void timedCallAnswersHeartbeatUntilDoneOrExpired()
  {
    // The first timed call of slow answers a heartbeat, and so does any call made while it runs,
    // even through the overload without a limit. The next call of slow returns "done", and a
    // 1-second limit on the 9-second method gives 61105. Afterwards untimed calls work again.
    assertEquals(BaseAdapter.HEART_BEAT, adapter.callMethod(PAGE, SAMPLE, "slow", new Object[0], 30));
    assertEquals(BaseAdapter.HEART_BEAT, adapter.callMethod(PAGE, SAMPLE, "none", new Object[0]));
    assertEquals("done", adapter.callMethod(PAGE, SAMPLE, "slow", new Object[0], 30));
    assertEquals(61105, adapter.callMethod(PAGE, SAMPLE, "slow", new Object[0], 1));
    assertEquals("null", call("none"));
  }

  @Test
  void hostListAndComponentUrlCheck()
  {
    // The URL checks below expect "*" to match exactly one label: api.example.com passes, while
    // a.b.example.com, the bare example.com, a relative URL and an unparsable one all give 61908.
    adapter.setServiSignVerifyUrl("*.example.com;other.org");
    assertEquals("void", call("nothing"));
    for (String url : new String[] { "https://a.b.example.com/", "https://example.com/", "page.html", "::bad" }) {
      assertEquals(61908, adapter.callMethod(url, SAMPLE, "nothing", new Object[0], 0), url);
    }
    adapter.setVerifyUrl(true);
    // With URL verification on, the component's own VerifyURL result, here 7 for a URL containing
    // "refused", is returned in place of the call.
    assertEquals(7, adapter.callMethod("https://api.example.com/refused", SAMPLE, "nothing", new Object[0], 0));
    adapter.setExcludeVerifyUrlMethods("nothing");
    // The page's host is off the list and its URL contains "refused", yet the call runs, so the
    // test expects an excluded method to skip both checks.
    assertEquals("void", adapter.callMethod("https://example.com/refused", SAMPLE, "nothing", new Object[0], 0));
  }
}
