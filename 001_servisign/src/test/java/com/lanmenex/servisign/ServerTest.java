/*
 * Starts the real server and drives it over HTTP, checking a form POST answer, the CORS header,
 * and the 404 for an unknown adapter.
 */
package com.lanmenex.servisign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmenex.servisign.adapter.SampleComponent;
import com.lanmenex.servisign.adapter.custom.TIPOCGGPKIADPT;
import com.lanmenex.servisign.common.GlobalVar;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServerTest
{
  @Test
  void pageCallsComponentMethodOverHttp() throws Exception
  {
    // Puts the sample jar where the adapter looks for its component, so the call reaches
    // SampleComponent.
    File jar = SampleComponent.writeJar(new File(TIPOCGGPKIADPT.getAdapter().getComponentName()));
    try {
      // Starts the server on the fixed port; the test never stops it.
      Server.main(new String[0]);
      String base = "http://127.0.0.1:" + GlobalVar.PORT1 + "/";
      HttpClient client = HttpClient.newHttpClient();
      HttpResponse<String> ok = client.send(HttpRequest.newBuilder(URI.create(base))
        .header("Referer", "https://host/page").header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("adapter=TIPOCGGPKIADPT&class=" + SampleComponent.class.getName()
          + "&method=add&param=40&param=%202&param=false")).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, ok.statusCode());
      assertEquals("42", ok.body());
      assertEquals("*", ok.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
      // A GET with the fields in the query and an unknown adapter name must get 404.
      assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "?adapter=NoSuchAdapter&class=a&method=b")).build(),
        HttpResponse.BodyHandlers.ofString()).statusCode());
    } finally {
      // Removes the jar even when an assertion fails, so later tests see the folder as before.
      jar.delete();
    }
  }
}
