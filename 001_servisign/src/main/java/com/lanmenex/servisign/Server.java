/*
 * Runs a local HTTP endpoint that web pages call to run a component method through an adapter.
 * Each request's form fields are parsed into lists of values by name. The class named by the
 * adapter field is loaded from ADAPTER_PACKAGE, and its static getAdapter() gives the adapter.
 * That adapter's callMethod then gets the page's Referer or Origin, the class, method and param
 * values and the time limit. The result goes back as UTF-8 plain text with status 200, and an
 * adapter that cannot be loaded gets 404.
 */
package com.lanmenex.servisign;

import com.lanmenex.servisign.adapter.BaseAdapter;
import com.lanmenex.servisign.common.GlobalVar;
import com.lanmenex.util.server.web.SecureCheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The local service that web pages call: one handler on 127.0.0.1:PORT1 that hands each call to
 * an adapter. Fields (form-encoded, in a GET query or a POST body): adapter, class, method, param
 * (repeated, in order) and timelimit (seconds, 0 when absent).
 */
public class Server
{
  /**
   * The adapter field is appended as it stands, so adapter=TIPOCGGPKIADPT loads
   * com.lanmenex.servisign.adapter.custom.TIPOCGGPKIADPT.
   */
  private static final String ADAPTER_PACKAGE = "com.lanmenex.servisign.adapter.custom.";

  public static void main(String[] args) throws IOException
  {
    // Binds the loopback address only, so only programs on this machine reach the port; a backlog
    // of 0 asks for the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), GlobalVar.PORT1), 0);
    server.createContext("/", Server::handle);
    server.start();
    LOGGER.info("ServiSign " + GlobalVar.SERVER_VERSION + " listening on " + server.getAddress());
  }

  private static void handle(HttpExchange exchange) throws IOException
  {
    String form = exchange.getRequestURI().getRawQuery();
    // A POST takes its fields from the body alone, and any query string sent with it is ignored.
    if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
      form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
    Map<String, List<String>> fields = parseForm(form);

    BaseAdapter adapter;
    try {
      // A missing adapter field yields a class name ending in "null", which fails to load and
      // takes the 404 branch like any unknown name or a class without getAdapter().
      Class<?> adapterClass = Class.forName(ADAPTER_PACKAGE + first(fields, "adapter"));
      adapter = (BaseAdapter)adapterClass.getMethod("getAdapter").invoke(null);
    } catch (ReflectiveOperationException e) {
      // The exception text carries the caller's adapter name, so line breaks are stripped before
      // it is logged.
      LOGGER.warn(new SecureCheck().getString("no adapter: " + e));
      answer(exchange, 404, "no such adapter");
      return;
    }

    // This can still be null when neither header is sent, and callMethod then receives null as the
    // page URL.
    String url = exchange.getRequestHeaders().getFirst("Referer");
    if (url == null) {
      url = exchange.getRequestHeaders().getFirst("Origin");
    }
    String timelimit = first(fields, "timelimit");
    List<String> params = fields.getOrDefault("param", new ArrayList<String>());

    // Params stay strings in form order, e.g. param=40&param=%202 gives "40" and " 2". An absent
    // timelimit means 0, and text that is not an integer makes parseInt throw out of handle. A
    // null result is answered as the text "null".
    Object result = adapter.callMethod(url, first(fields, "class"), first(fields, "method"), params.toArray(),
      (timelimit == null) ? 0 : Integer.parseInt(timelimit.trim()));
    answer(exchange, 200, String.valueOf(result));
  }

  private static String first(Map<String, List<String>> fields, String name)
  {
    List<String> values = fields.get(name);
    // Only the first of repeated values is used; parseForm never stores an empty list, so get(0)
    // finds an element whenever the name is present.
    return (values == null) ? null : values.get(0);
  }

  private static Map<String, List<String>> parseForm(String form)
  {
    Map<String, List<String>> fields = new HashMap<String, List<String>>();
    if (form == null || form.isEmpty()) {
      return fields;
    }
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      // Splitting at the first '=' keeps later ones in the value (a=x=y gives "x=y"), and a pair
      // without '=' gets "". URLDecoder also turns '+' into a space and throws on a broken
      // %-escape.
      String value = (kv.length > 1) ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
      fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>()).add(value);
    }
    return fields;
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException
  {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    // Lets the browser hand the answer to a page of any origin.
    exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
    // The declared length is the UTF-8 byte count, which exceeds the character count for non-ASCII
    // text. Closing the body stream in the try block ends the exchange.
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static final Logger LOGGER = Logger.getLogger(Server.class);
}
