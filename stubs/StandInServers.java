// A stand-in for the two servers the SDK talks to, which can't be had here: the Ana ad server
// (session/init, bids/request/, bids/invalidate/ and the pixel and cookie-sync URLs its answers
// hold) and the metrics server (/track). It is not the real thing: it keeps its bids in memory
// and logs each request it gets on standard output.
//
// Start: java stubs/StandInServers.java <port> [viewed_wait_time in ms, default 500]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServers {
  /**
   * The bids open for each ad unit; a unit gets two on its first ask.
   */
  private static final Map<String, List<Map<String, Object>>> openBids = new HashMap<>();
  private static long viewedWaitTime = 500;
  private static int bidCount;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    if (args.length > 1) {
      viewedWaitTime = Long.parseLong(args[1]);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", StandInServers::handle);
    server.start();
    log("listening on port " + port);
  }

  private static synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
    log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    try {
      if (path.endsWith("/session/init")) {
        if (exchange.getRequestHeaders().getFirst("ana-api-key") == null) {
          respond(exchange, 401, "{\"error\": \"missing ana-api-key\"}");
          return;
        }
        String sync = self + "/cookie-sync?uid=" + URLEncoder.encode(query.get("uid"), StandardCharsets.UTF_8);
        respond(exchange, 200, "{\"viewed_wait_time\": " + viewedWaitTime + ", \"urls\": [" + quote(sync) + "]}");
      } else if (path.endsWith("/bids/request/")) {
        String adUnit = (String) ((Map<?, ?>) Json.parse(body)).get("ad_unit");
        List<Map<String, Object>> bids = openBids.computeIfAbsent(adUnit, unit -> new ArrayList<>());
        while (bids.size() < 2) {
          bids.add(newBid(self, adUnit));
        }
        List<String> answer = new ArrayList<>();
        for (Map<String, Object> bid : bids) {
          answer.add(toJson(bid));
          log("  bid " + bid.get("bid_id") + " for " + adUnit);
        }
        respond(exchange, 200, "{\"bids\": [" + String.join(", ", answer) + "]}");
      } else if (path.endsWith("/bids/invalidate/")) {
        List<Map<String, Object>> bids = openBids.getOrDefault(query.get("ad_unit"), new ArrayList<>());
        for (Object won : (List<?>) ((Map<?, ?>) Json.parse(body)).get("bids")) {
          Object bidId = ((Map<?, ?>) won).get("bid_id");
          if (bids.removeIf(bid -> bid.get("bid_id").equals(bidId))) {
            bids.add(newBid(self, query.get("ad_unit")));
            log("  invalidated " + bidId);
          }
        }
        respond(exchange, 200, "{}");
      } else if (path.equals("/track")) {
        String data = form(body).get("data");
        List<?> events = (List<?>) Json.parse(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
        for (Object event : events) {
          log("  event " + ((Map<?, ?>) event).get("event") + " " + ((Map<?, ?>) event).get("properties"));
        }
        respond(exchange, 200, "");
      } else {
        // Pixels, cookie syncs and click-throughs.
        respond(exchange, 200, "");
      }
    } catch (RuntimeException ex) {
      log("  can't read the request: " + ex);
      respond(exchange, 400, "");
    }
  }

  private static Map<String, Object> newBid(String self, String adUnit) {
    String bidId = UUID.randomUUID().toString();
    String pixel = self + "/pixel/%s?ad_unit=" + URLEncoder.encode(adUnit, StandardCharsets.UTF_8) + "&bid_id=" + bidId;
    Map<String, Object> targeting = new LinkedHashMap<>();
    targeting.put("w_ana_price", String.format("%.2f", 1 + (++bidCount % 5) / 4.0));
    targeting.put("w_ana_bidder", "stand-in");
    Map<String, Object> bid = new LinkedHashMap<>();
    bid.put("bid_id", bidId);
    bid.put("value", 100 + bidCount % 5 * 25);
    bid.put("bidder_name", "stand-in-bidder");
    bid.put("placement_id", "placement-" + bidCount);
    bid.put("targeting", targeting);
    bid.put("creative", "<html><body><script src=\"mraid.js\"></script><a href=\"" + String.format(pixel, "landing")
        + "\">Ana ad for " + adUnit + ", bid " + bidId + "</a></body></html>");
    bid.put("impression_pixels", List.of(String.format(pixel, "impression")));
    bid.put("view_pixels", List.of(String.format(pixel, "view")));
    bid.put("click_pixels", List.of(String.format(pixel, "click")));
    return bid;
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> fields = new HashMap<>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        String[] parts = pair.split("=", 2);
        fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return fields;
  }

  private static String toJson(Object value) {
    if (value instanceof Map) {
      List<String> members = new ArrayList<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        members.add(quote((String) entry.getKey()) + ": " + toJson(entry.getValue()));
      }
      return "{" + String.join(", ", members) + "}";
    } else if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) {
        items.add(toJson(item));
      }
      return "[" + String.join(", ", items) + "]";
    }
    return value instanceof String ? quote((String) value) : String.valueOf(value);
  }

  private static String quote(String text) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    }
    return quoted.append('"').toString();
  }

  private static void respond(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static void log(String line) {
    System.out.println("[stand-in] " + line);
  }

  /**
   * A small JSON reader: objects become maps, arrays lists, numbers Long or Double. Bad input
   * throws a RuntimeException.
   */
  private static final class Json {
    private final String text;
    private int at;

    private Json(String text) {
      this.text = text;
    }

    static Object parse(String text) {
      Json json = new Json(text);
      Object value = json.value();
      json.skipSpace();
      if (json.at != text.length()) {
        throw new IllegalArgumentException("Text after the JSON value at " + json.at);
      }
      return value;
    }

    private Object value() {
      skipSpace();
      char c = text.charAt(at);
      if (c == '{') {
        Map<String, Object> object = new LinkedHashMap<>();
        if (!closes('{', '}')) {
          do {
            skipSpace();
            String key = string();
            skipSpace();
            expect(':');
            object.put(key, value());
            skipSpace();
          } while (text.charAt(at++) == ',');
          expectLast('}');
        }
        return object;
      } else if (c == '[') {
        List<Object> array = new ArrayList<>();
        if (!closes('[', ']')) {
          do {
            array.add(value());
            skipSpace();
          } while (text.charAt(at++) == ',');
          expectLast(']');
        }
        return array;
      } else if (c == '"') {
        return string();
      }
      for (Object literal : new Object[] {true, false, null}) {
        if (text.startsWith(String.valueOf(literal), at)) {
          at += String.valueOf(literal).length();
          return literal;
        }
      }
      int start = at;
      while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) {
        at++;
      }
      String number = text.substring(start, at);
      return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    /**
     * Steps over the opening bracket, and over the closing one too when the value is empty.
     */
    private boolean closes(char open, char close) {
      expect(open);
      skipSpace();
      if (text.charAt(at) == close) {
        at++;
        return true;
      }
      return false;
    }

    private String string() {
      expect('"');
      StringBuilder value = new StringBuilder();
      for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
        if (c == '\\') {
          c = text.charAt(at++);
          int escape = "bfnrt".indexOf(c);
          if (c == 'u') {
            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
            at += 4;
          } else if (escape >= 0) {
            c = "\b\f\n\r\t".charAt(escape);
          }
        }
        value.append(c);
      }
      return value.toString();
    }

    private void expect(char c) {
      if (text.charAt(at++) != c) {
        throw new IllegalArgumentException("Expected " + c + " at " + (at - 1));
      }
    }

    private void expectLast(char c) {
      if (text.charAt(at - 1) != c) {
        throw new IllegalArgumentException("Expected " + c + " at " + (at - 1));
      }
    }

    private void skipSpace() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
        at++;
      }
    }
  }
}
