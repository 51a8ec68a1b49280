/*
 * Runs a single test of EventTracker with a mocked MixpanelAPI. Events go to the metrics server on
 * a 20 s schedule driven by Robolectric's clock. Event properties override or merge into the super
 * properties. Weaver-only events never reach Mixpanel.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.util.Pair;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import sh.whisper.eventtracker.EventTracker;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

  /**
   * Robolectric drops the tracker's scheduled flush after each test, so this class holds one.
   */
  @Test
  public void eventsGoToTheMetricsServerEvery20sAndToMixpanel() throws Exception {
    TestHost.start();
    MixpanelAPI mixpanel = mock(MixpanelAPI.class);
    EventTracker tracker = EventTracker.getInstance();
    // Passing Mixpanel to init makes the tracker identify the user there as well.
    tracker.init(RuntimeEnvironment.getApplication(), "user-8", mixpanel);
    tracker.registerSuperProperties(new Pair<>("plan", "free"), new Pair<>("meta", new JSONObject("{\"a\": 1, \"b\": 2}")));
    // The event's plan replaces the super property, while meta is merged key by key, so a stays 1
    // from the super properties and b becomes 3.
    tracker.trackEvent("Opened", true, new Pair<>("plan", "pro"), new Pair<>("meta", new JSONObject("{\"b\": 3}")));
    // This event goes to the metrics server only.
    tracker.trackEventWeaverOnly("Internal");

    // At 19 s nothing has been sent, and the 300 ms of real time gives a request the chance to
    // show up.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(19));
    assertNull(TestHost.metricsServer.takeRequest(300, TimeUnit.MILLISECONDS));
    // Reaching 20 s runs the scheduled flush.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    List<JSONObject> events = TestHost.events(TestHost.take(TestHost.metricsServer, "/track"));
    assertEquals(2, events.size());
    // Events stay in the order they were tracked, so Opened comes first.
    assertEquals("Internal", events.get(1).getString("event"));
    JSONObject opened = TestHost.named(events, "Opened").get(0);
    assertEquals("pro", opened.getString("plan"));
    assertEquals(1, opened.getJSONObject("meta").getInt("a"));
    assertEquals(3, opened.getJSONObject("meta").getInt("b"));
    assertEquals("user-8", opened.getString("distinct_id"));
    assertEquals("sh.whisper.ads.example", opened.getString("app_name"));

    verify(mixpanel).identify("user-8");
    // The super properties also reach Mixpanel, where they carry the free plan.
    verify(mixpanel).registerSuperProperties(argThat(p -> "free".equals(p.optString("plan"))));
    verify(mixpanel).track(eq("Opened"), any(JSONObject.class));
    // The weaver-only event never goes to Mixpanel.
    verify(mixpanel, never()).track(eq("Internal"), any(JSONObject.class));
  }
}
