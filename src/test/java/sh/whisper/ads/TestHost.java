package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sh.whisper.eventtracker.EventTracker;

/**
 * Plays the device and the two servers. Each test class runs in a JVM of its own, where the
 * SDK's singletons keep their state from one test to the next.
 */
final class TestHost {
  static MockWebServer adServer;
  static MockWebServer metricsServer;
  /**
   * What the metrics server answers when a test enqueued nothing.
   */
  static QueueDispatcher metricsAnswers;
  /**
   * The ad server's next answer for each path, so that it goes to the call it is meant for
   * whatever else is sent meanwhile; other calls get a 200 without bids.
   */
  static final Map<String, MockResponse> adAnswers = new ConcurrentHashMap<>();
  /**
   * This is also the metrics server's answer when nothing is enqueued.
   */
  private static final MockResponse NO_BIDS = new MockResponse().setBody("{\"bids\": []}");
  /**
   * init runs once per JVM, and later tests reuse that session.
   */
  private static boolean anaStarted;

  static void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // These are set on every call, because Robolectric gives each test a new application.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("TestCarrier");
    if (adServer != null) {
      // Draining here keeps take and received from seeing requests that earlier tests left.
      received(adServer); // what earlier tests left
      return;
    }
    System.setProperty("http.agent", "TestAgent");
    System.setProperty("java.vm.name", "Dalvik");
    adServer = startServer(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        // An answer is removed when used, so it serves one request only. It is keyed by the path
        // without the query, so /bids/request/?uid=... still matches.
        MockResponse answer = adAnswers.remove(request.getRequestUrl().encodedPath());
        return answer != null ? answer : NO_BIDS;
      }
    });
    metricsAnswers = new QueueDispatcher();
    // With fail-fast set, an empty queue answers at once instead of blocking until something is
    // enqueued.
    metricsAnswers.setFailFast(NO_BIDS);
    metricsServer = startServer(metricsAnswers);
    System.setProperty("ana.base_url", adServer.url("/").toString());
    System.setProperty("eventtracker.base_url", metricsServer.url("/").toString());
  }

  private static MockWebServer startServer(Dispatcher dispatcher) throws Exception {
    MockWebServer server = new MockWebServer();
    server.setDispatcher(dispatcher);
    server.start();
    return server;
  }

  /**
   * Starts the servers and the SDK, once per JVM, for user-1 at 30, female.
   */
  static void startAna() throws Exception {
    start();
    if (!anaStarted) {
      Ana.getInstance().init(RuntimeEnvironment.getApplication(), "user-1", adServer.url("/env/").toString(), 30,
          UserGender.FEMALE);
      take(adServer, "/session/init");
      // Waiting for the carrier keeps the first auction from going out without it.
      await(() -> DeviceIdentity.getInstance().getCarrier() != null);
      anaStarted = true;
    }
  }

  /**
   * The next request whose path starts with the prefix; others are skipped.
   */
  static RecordedRequest take(MockWebServer server, String pathPrefix) throws Exception {
    RecordedRequest request;
    do {
      // A 10 s limit per request makes a missing call fail instead of hang.
      request = server.takeRequest(10, TimeUnit.SECONDS);
    } while (request != null && !request.getPath().startsWith(pathPrefix));
    if (request == null) {
      throw new AssertionError("No request to " + pathPrefix);
    }
    return request;
  }

  /**
   * Runs the main looper, as a device would, until the condition holds.
   */
  static void await(BooleanSupplier condition) throws Exception {
    // The limit is 10 s of wall clock. The main looper is idled between checks because the
    // callbacks are posted to it.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      // The sleep lets the SDK's background threads make progress.
      Thread.sleep(10);
    }
  }

  static MockResponse bids(String... bidIds) {
    StringBuilder body = new StringBuilder("{\"bids\": [");
    for (String id : bidIds) {
      // The opening {"bids": [ is 10 characters, so the length passes 10 only after a bid is
      // added, and commas go only between bids.
      body.append(body.length() > 10 ? "," : "").append("{\"bid_id\": \"").append(id)
          .append("\", \"value\": 150, \"bidder_name\": \"bidder\", \"placement_id\": \"p-").append(id)
          .append("\", \"targeting\": {\"w_ana_price\": \"1.50\"}, \"creative\": \"<p>").append(id)
          .append("</p>\", \"impression_pixels\": [\"").append(adServer.url("/imp/" + id))
          .append("\"], \"view_pixels\": [\"").append(adServer.url("/view/" + id))
          .append("\"], \"click_pixels\": [\"").append(adServer.url("/click/" + id)).append("\"]}");
    }
    return new MockResponse().setBody(body.append("]}").toString());
  }

  /**
   * Adds bids to the request at (0, 0), the server giving the answer, and checks that the
   * callback comes exactly once.
   */
  static PublisherAdRequest addBids(String adUnitId, PublisherAdRequest request, MockResponse answer)
      throws Exception {
    if (answer != null) {
      // With a null answer, either no auction is expected or it gets NO_BIDS.
      adAnswers.put("/bids/request/", answer);
    }
    final List<PublisherAdRequest> results = new ArrayList<>();
    Ana.getInstance().addBidsToRequest(RuntimeEnvironment.getApplication(), adUnitId, request, 500, 0, 0, results::add);
    await(() -> !results.isEmpty());
    // Idling again gives a second, wrong callback the chance to appear before the count is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, results.size());
    return results.get(0);
  }

  /**
   * The custom event extras DFP would hand AnaCustomEventBanner for a request won by the bid.
   */
  static Bundle wonBidExtras(String adUnitId, String bidId) throws Exception {
    startAna();
    return addBids(adUnitId, new PublisherAdRequest.Builder().build(), bids(bidId))
        .getCustomEventExtrasBundle(AnaCustomEventBanner.class);
  }

  /**
   * The events the metrics server got since the last call. Ten more events make the tracker flush
   * at once; Robolectric drops its scheduled flush after each test.
   */
  static List<JSONObject> trackedEvents() throws Exception {
    // The Test Flush events are among those returned.
    for (int i = 0; i < 10; i++) {
      EventTracker.getInstance().trackEventWeaverOnly("Test Flush");
    }
    idleTracker();
    List<JSONObject> events = new ArrayList<>();
    for (RecordedRequest request : received(metricsServer)) {
      events.addAll(events(request));
    }
    return events;
  }

  /**
   * The requests the server got and no test took yet.
   */
  static List<RecordedRequest> received(MockWebServer server) throws Exception {
    List<RecordedRequest> requests = new ArrayList<>();
    RecordedRequest request;
    // A zero timeout returns null at once when nothing is waiting.
    while ((request = server.takeRequest(0, TimeUnit.SECONDS)) != null) {
      requests.add(request);
    }
    return requests;
  }

  /**
   * Waits until the tracker's thread has run what is due on it.
   */
  static void idleTracker() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // The tracker's looper is found only by the name of its thread.
      if ("EventTrackingThread".equals(looper.getThread().getName())) {
        shadowOf(looper).idle();
      }
    }
  }

  /**
   * The events of one POST to /track: a base64 JSON array in the form field data.
   */
  static List<JSONObject> events(RecordedRequest request) throws Exception {
    // The body must begin with data= and hold no other field.
    String data = URLDecoder.decode(request.getBody().readUtf8().substring("data=".length()), "UTF-8");
    JSONArray array = new JSONArray(new String(Base64.decode(data, Base64.DEFAULT), "UTF-8"));
    List<JSONObject> events = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      events.add(array.getJSONObject(i));
    }
    return events;
  }

  /**
   * The properties of each event of that name, in order.
   */
  static List<JSONObject> named(List<JSONObject> events, String name) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject event : events) {
      if (name.equals(event.getString("event"))) {
        found.add(event.getJSONObject("properties"));
      }
    }
    return found;
  }
}
