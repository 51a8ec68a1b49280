// A stand-in for the two servers the SDK talks to, which can't be had here: the Ana ad server
// (session/init, bids/request/, bids/invalidate/ and the pixel and cookie-sync URLs its answers
// hold) and the metrics server (/track). It is not the real thing: it keeps its bids in memory
// and logs each request it gets on standard output.
//
// Start, with the Gson the SDK builds with: java -cp gson-2.8.9.jar stubs/StandInServers.java <port>
// [viewed_wait_time in ms, default 500]

import com.google.gson.Gson;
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
  private static final Gson gson = new Gson();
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
        respond(exchange, 200, gson.toJson(Map.of("viewed_wait_time", viewedWaitTime, "urls", List.of(sync))));
      } else if (path.endsWith("/bids/request/")) {
        String adUnit = (String) gson.fromJson(body, Map.class).get("ad_unit");
        List<Map<String, Object>> bids = openBids.computeIfAbsent(adUnit, unit -> new ArrayList<>());
        while (bids.size() < 2) {
          bids.add(newBid(self, adUnit));
        }
        for (Map<String, Object> bid : bids) {
          log("  bid " + bid.get("bid_id") + " for " + adUnit);
        }
        respond(exchange, 200, gson.toJson(Map.of("bids", bids)));
      } else if (path.endsWith("/bids/invalidate/")) {
        List<Map<String, Object>> bids = openBids.getOrDefault(query.get("ad_unit"), new ArrayList<>());
        for (Object won : (List<?>) gson.fromJson(body, Map.class).get("bids")) {
          Object bidId = ((Map<?, ?>) won).get("bid_id");
          if (bids.removeIf(bid -> bid.get("bid_id").equals(bidId))) {
            bids.add(newBid(self, query.get("ad_unit")));
            log("  invalidated " + bidId);
          }
        }
        respond(exchange, 200, "{}");
      } else if (path.equals("/track")) {
        String data = form(body).get("data");
        List<?> events = gson.fromJson(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8), List.class);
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
}
